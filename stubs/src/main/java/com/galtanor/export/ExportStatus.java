// Stand-in for the host's (BI server's) export progress flag, kept in the session while an export runs.
package com.galtanor.export;

public class ExportStatus {

	private volatile boolean interrupted;

	private volatile double progress;

	public boolean isInterrupted() {
		return interrupted;
	}

	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}

	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}
}
