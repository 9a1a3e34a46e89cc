package com.peltanor.rmail;

/**
 * Gets each progress step of MailMsg and PopServer. The caller implements it and hands it in
 * through their liste field.
 */
public interface ProgressSMTPListener {
	/**
	 * Called with each step's text, such as "HELO..." or "BYE".
	 */
	void progressText(String msg);
}
