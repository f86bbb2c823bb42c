/*
 * Uploads a local file to an FTP URL on its own thread, choosing and expanding the target URL,
 * streaming the bytes through a URLConnection and reporting the outcome through sendStatus and the
 * log. Every constructor records the job in the shared PhoneCore: it refreshes lastActivityTime,
 * and when retryFailedUploads > 0 it appends a "remote,file," pair to pendingUploads and stamps
 * asynccfgsave. After a successful upload, run() removes this file's pairs; after a failed one, it
 * appends the pair again. Start the thread after construction, because run() reads the fields the
 * constructor set. With the default target and mode 2, the local file and its same-named wav, mp3,
 * ogg and gsm siblings are deleted afterwards.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FtpUploadThread extends Thread {
	PhoneCore app = null;
	String fileName = "";
	String remoteName = "";
	/**
	 * Only mode 2 leads to deleting the local file after the run; the constructors that take no
	 * mode keep the value 3.
	 */
	int mode = 3;
	/**
	 * True for the constructors that take a mode: the recording upload URL is then tried before
	 * the default one, and mode-based deletion is allowed.
	 */
	boolean useDefault = false;
	String url = "";

	/**
	 * Values for the CALLID, USER, CALLER and CALLED URL tokens; an empty value leaves its token
	 * in the URL unchanged.
	 */
	String callId = "";
	String user = "";
	String caller = "";
	String called = "";

	/**
	 * Chooses USER or AUTO as the last field of each status message.
	 */
	boolean userRequested = false;

	/**
	 * The queue entry uses remote and file as given, without the extractFileName step that the
	 * later constructors apply.
	 */
	public FtpUploadThread(String file, String remote, PhoneCore app, int mode) {
		try {
			this.setName("FTPUp");
			useDefault = true;
			this.app = app;
			this.fileName = file;
			this.remoteName = remote;
			this.mode = mode;
			app.lastActivityTime = PhoneCore.currentTime();
			if (app.retryFailedUploads > 0) {
				app.pendingUploads += remoteName + "," + fileName + ",";
				app.settings.asynccfgsave = PhoneCore.currentTime();
			}
		} catch (Throwable e) {
			this.app.logException(2, "FTPUpload ctor", e);
		}
	}

	public FtpUploadThread(String file, String remote, PhoneCore app, int mode, boolean userRequested) {
		try {
			this.setName("FTPUp7");
			useDefault = true;
			this.userRequested = userRequested;
			this.app = app;
			this.fileName = file;
			this.remoteName = remote;
			this.mode = mode;
			app.lastActivityTime = PhoneCore.currentTime();
			if (app.retryFailedUploads > 0) {
				app.pendingUploads += remoteName + "," + fileName + ",";
				app.settings.asynccfgsave = PhoneCore.currentTime();
			}
		} catch (Throwable e) {
			this.app.logException(2, "FTPUpload ctor", e);
		}
	}

	public FtpUploadThread(String file, String remote, PhoneCore app, int mode, String callid, String username, String callernumber, String callednumber) {
		try {
			this.setName("FTPUp4");
			useDefault = true;
			this.app = app;
			this.fileName = file;
			this.remoteName = remote;
			this.mode = mode;
			app.lastActivityTime = PhoneCore.currentTime();
			this.callId = callid;
			this.user = username;
			this.caller = callernumber;
			this.called = callednumber;
			if (app.retryFailedUploads > 0) {
				// The queued remote name is reduced with extractFileName, falling back to the
				// local file name when no remote name is given.
				if (remoteName.length() < 1)
					remoteName = app.extractFileName(fileName);
				else
					remoteName = app.extractFileName(remoteName);
				app.pendingUploads += remoteName + "," + fileName + ",";
				app.settings.asynccfgsave = PhoneCore.currentTime();
			}
		} catch (Throwable e) {
			this.app.logException(2, "FTPUpload ctor", e);
		}
	}

	/**
	 * Uploads to an explicit URL; useDefault false skips the recording URL fallback and never
	 * deletes the local file.
	 */
	public FtpUploadThread(String url, String file, String remote, PhoneCore app) {
		try {
			this.setName("FTPUp2");
			useDefault = false;
			this.url = url;
			this.app = app;
			this.fileName = file;
			this.remoteName = remote;
			app.lastActivityTime = PhoneCore.currentTime();
			if (app.retryFailedUploads > 0) {
				if (remoteName.length() < 1)
					remoteName = app.extractFileName(fileName);
				else
					remoteName = app.extractFileName(remoteName);
				app.pendingUploads += remoteName + "," + fileName + ",";
				app.settings.asynccfgsave = PhoneCore.currentTime();
			}
		} catch (Throwable e) {
			this.app.logException(2, "FTPUpload ctor2", e);
		}
	}

	public FtpUploadThread(String url, String file, String remote, PhoneCore app, boolean userRequested) {
		try {
			this.setName("FTPUp27");
			this.userRequested = userRequested;
			useDefault = false;
			this.url = url;
			this.app = app;
			this.fileName = file;
			this.remoteName = remote;
			app.lastActivityTime = PhoneCore.currentTime();
			if (app.retryFailedUploads > 0) {
				if (remoteName.length() < 1)
					remoteName = app.extractFileName(fileName);
				else
					remoteName = app.extractFileName(remoteName);
				app.pendingUploads += remoteName + "," + fileName + ",";
				app.settings.asynccfgsave = PhoneCore.currentTime();
			}
		} catch (Throwable e) {
			this.app.logException(2, "FTPUpload ctor2", e);
		}
	}

	/**
	 * Uses the shared PhoneCore instance and no explicit URL, so run() goes straight to
	 * defaultUploadUrl or the built server URL, and the local file is kept.
	 */
	public FtpUploadThread(String file, String remote) {
		try {
			this.setName("FTPUp2");
			useDefault = false;
			this.app = PhoneCore.getInstance();
			this.fileName = file;
			this.remoteName = remote;
			app.lastActivityTime = PhoneCore.currentTime();
			if (app.retryFailedUploads > 0) {
				if (remoteName.length() < 1)
					remoteName = app.extractFileName(fileName);
				else
					remoteName = app.extractFileName(remoteName);
				app.pendingUploads += remoteName + "," + fileName + ",";
				app.settings.asynccfgsave = PhoneCore.currentTime();
			}
		} catch (Throwable e) {
			app.logException(2, "FTPUpload ctor3", e);
		}
	}

	@Override
	public void run() {
		try {
			boolean uploaded = false;

			// Declared outside the try blocks so every catch can report the target; it holds the
			// chosen URL in the form used in status and log lines.
			String shownUrl = "";

			try {
				app.registerThread("FTPUpload");
				ThreadUtil.onThreadStart();

				// An empty fileName falls back to remoteName; when both are empty, the return also
				// skips the cleanup block below, so nothing is deleted or queued again.
				if (fileName.length() < 1)
					fileName = remoteName;
				if (fileName.length() < 1)
					return;

				app.trace("ftp9");

				BufferedInputStream in = null;
				OutputStream out = null;
				InputStream con = null;

				// state records the last step reached and is written into the error log so a
				// failure can be placed; for example, 6 means the local file could not be opened.
				int state = 2;

				app.lastActivityTime = PhoneCore.currentTime();

				try {

					state = 3;
					// Target precedence: the explicit url, then recordingUploadUrl (default-target
					// jobs only), then defaultUploadUrl, then, at serviceLevel 2 or above, a URL
					// built from decrypted parts, serveraddress and port 27 with a FILENAME
					// placeholder.
					String ftpUrl = url;
					if (ftpUrl.length() < 1 && useDefault)
						ftpUrl = app.recordingUploadUrl;
					if (ftpUrl.length() < 1)
						ftpUrl = app.defaultUploadUrl;
					shownUrl = ftpUrl;
					if (ftpUrl.length() < 1 && app.serviceLevel >= 2) {
						String ftpUsername = "";
						if (useDefault) {
							ftpUsername = app.decrypt("encrypted__3__FhZJc0NaEBEOHQ0KclcAEA==");
						} else {
							ftpUsername = app.decrypt("encrypted__3__FiIQWVgCExRoAw8MVFYA");
						}
						ftpUrl = app.decrypt("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==") + ftpUsername + "@" + app.serveraddress + ":27/FILENAME";
					}
					if (remoteName.length() < 1) {
						remoteName = app.extractFileName(fileName);
					} else {
						remoteName = app.extractFileName(remoteName);
					}

					state = 4;
					// FILENAME (8 characters) or else THEFILE (7 characters) is replaced by the name.
					int i = ftpUrl.indexOf("FILENAME");
					if (i < 0)
						i = ftpUrl.indexOf("THEFILE");
					if (i >= 0) {
						state = 5;
						ftpUrl = ftpUrl.substring(0, i) + remoteName + ftpUrl.substring(i + (ftpUrl.startsWith("FILENAME", i) ? 8 : 7));
					} else {
						if (ftpUrl.length() > 0) {
							ftpUrl = ftpUrl + "/" + remoteName;
						} else if (ftpUrl.length() < 1) {
							// With no URL at all, only remoteName remains, which has no scheme, so
							// new URL fails and the catch reports the error.
							ftpUrl = remoteName;
						}
					}
					// DATETIME and DATE_TIME must be replaced before DATE and TIME, which are
					// parts of them; in the other order, DATETIME would be filled piecewise from
					// getDateString and getTimeString instead of getDateTimeString.
					if (ftpUrl.indexOf("DATETIME") >= 0) {
						ftpUrl = app.replaceToken(ftpUrl, "DATETIME", PhoneCore.getDateTimeString());
					}
					if (ftpUrl.indexOf("DATE_TIME") >= 0) {
						ftpUrl = app.replaceToken(ftpUrl, "DATE_TIME", PhoneCore.getDateTimeString());
					}
					if (ftpUrl.indexOf("DATE") >= 0) {
						ftpUrl = app.replaceToken(ftpUrl, "DATE", PhoneCore.getDateString());
					}
					if (ftpUrl.indexOf("TIME") >= 0) {
						ftpUrl = app.replaceToken(ftpUrl, "TIME", PhoneCore.getTimeString());
					}
					// SERVER becomes the host name derived from setting 5343.
					if (ftpUrl.indexOf("SERVER") >= 0) {
						ftpUrl = app.replaceToken(ftpUrl, "SERVER", app.toHostName(app.getSettingById(5343)));
					}
					
					// The counter is raised on every attempt; COUNTER is replaced in remoteName and
					// in the URL, which already holds remoteName.
					PhoneCore.uploadCounter++;
					if (remoteName.indexOf("COUNTER") >= 0) {
						remoteName = app.replaceToken(remoteName, "COUNTER", PhoneCore.intToString(PhoneCore.uploadCounter));
					}
					if (ftpUrl.indexOf("COUNTER") >= 0) {
						ftpUrl = app.replaceToken(ftpUrl, "COUNTER", PhoneCore.intToString(PhoneCore.uploadCounter));
					}
					// Call tokens are replaced only when a value was supplied, which only the
					// constructor taking call details does.
					if (callId.length() > 0) {
						if (ftpUrl.indexOf("CALLID") >= 0) {
							ftpUrl = app.replaceToken(ftpUrl, "CALLID", callId);
						}
					}
					if (user.length() > 0) {
						if (ftpUrl.indexOf("USER") >= 0) {
							ftpUrl = app.replaceToken(ftpUrl, "USER", user);
						}
					}
					if (caller.length() > 0) {
						if (ftpUrl.indexOf("CALLER") >= 0) {
							ftpUrl = app.replaceToken(ftpUrl, "CALLER", caller);
						}
					}
					if (called.length() > 0) {
						if (ftpUrl.indexOf("CALLED") >= 0) {
							ftpUrl = app.replaceToken(ftpUrl, "CALLED", called);
						}
					}
					
					// Appends ;type=i, the FTP URL form requesting a binary transfer, unless type=
					// already appears after the first character.
					if (ftpUrl.indexOf("type=") < 1) {
						ftpUrl += ";type=i";
					}
	
					// strip the credentials from the url before it is logged or reported
					shownUrl = ftpUrl;
					// Cutting everything before the first @ also drops the scheme, so shownUrl starts
					// with @host.
					if (shownUrl.indexOf("@") > 0)
						shownUrl = shownUrl
								.substring(shownUrl.indexOf("@"));
	
					app.log(app.eventLogLevel, "EVENT, ftp upload to: " + shownUrl
							+ " from file: " + fileName + " (" + remoteName + ")");
	
					state = 6;
					in = new BufferedInputStream(new FileInputStream(fileName));
	
					// The file is copied in 2048-byte chunks.
					byte[] buffer = new byte[2048];
	
					state = 7;
	
					URL u = new URL(ftpUrl);
	
					state = 8;
	
					if (u == null) {
						app.sendStatus("VREC,-1,4,2,"
								+ app.escape(shownUrl)
								+ ",cannot create url,"
								+ (userRequested ? "USER" : "AUTO"));
						app.log(2,
								"ERROR, cannot create ftp url " + remoteName);
						
						
					} else {
						state = 88;
						URLConnection uc = u.openConnection();
	
						state = 9;
						
						if (uc == null) {
							app.sendStatus("VREC,-1,4,2,"
									+ app.escape(shownUrl) + ",cannot open connection,"
									+ (userRequested ? "USER" : "AUTO"));
							app.log(2,
									"ERROR, cannot open ftp connection for  ftp upload to: "
											+ shownUrl + " from file: " + fileName + " ("
											+ remoteName + ")");
						} else {
							state = 99;
	
							app.lastActivityTime = PhoneCore.currentTime();
							
							state = 99001;
							// A 20 s connect timeout and a 30 s read timeout bound the waits, so a
							// stalled server ends in the catch instead of blocking the thread
							// indefinitely.
							uc.setConnectTimeout(20000);
	
							state = 99001;
							uc.setReadTimeout(30000);
	
							state = 99001;
							uc.setAllowUserInteraction(false);
							
							state = 99002;
							out = uc.getOutputStream();
							
							state = 99003;
							if (out == null) {						
								app.sendStatus("VREC,-1,4,2," + shownUrl
										+ ",cannot open stream,"
										+ (userRequested ? "USER" : "AUTO"));
								app.log(2, "ERROR, cannot open ftp stream for  ftp upload to: " + shownUrl
											+ " from file: " + fileName + " ("
											+ remoteName + ")");
							} else {
								state = 10;
								app.lastActivityTime = PhoneCore.currentTime();
								int len = 0;
	
								state = 11;
								int c = 0;
								// lastActivityTime is refreshed after each chunk so it keeps
								// tracking a long transfer, while len counts the bytes sent.
								while ((c = in.read(buffer)) != -1) {
									state = 111;
									out.write(buffer, 0, c);
									state = 112;
									len += c;
	
									app.lastActivityTime = PhoneCore.currentTime();
									state = 113;
								}
								state = 12;
	
								// A failed flush ends in the catch below as a failed upload.
								out.flush();
	
								// Zero bytes copied counts as a failure: the status reports no
								// upload data, and with retries on, the file is queued again
								// below.
								if (len > 0) {
									uploaded = true;
									if (app.retryFailedUploads > 0) {
										if (app.pendingUploads.length() > 0) {
											// The list holds "remote,file," pairs; every pair of this
											// file is dropped whole, both the entry added by the
											// constructor and one re-added by an earlier failed run.
											String[] parts = app.pendingUploads.split(",", -1);
											String left = "";
											// For "a,/r/a,b,/r/b," and fileName /r/a, split with
											// -1 gives five parts, the last one empty; k takes the
											// values 0 and 2 and stops at 4 because 5 is not < 5,
											// leaving "b,/r/b,".
											for (int k = 0; k + 1 < parts.length; k += 2) {
												if (!parts[k + 1].equals(fileName))
													left += parts[k] + "," + parts[k + 1] + ",";
											}
											app.pendingUploads = left;
											app.settings.asynccfgsave = PhoneCore
													.currentTime();
										}
									}
	
									// The third status field is 3 on success, while every failure
									// path sends 4.
									app.sendStatus("VREC,-1,3,2,"
											+ app.escape(shownUrl) + ",uploaded "
											+ PhoneCore.intToString(len) + " bytes,"
											+ (userRequested ? "USER" : "AUTO"));
									app.log(app.eventLogLevel, "EVENT, ftp upload finished successfully "
											+ PhoneCore.intToString(len)
											+ " bytes for ftp upload to: "
											+ shownUrl + " from xfile: " + fileName + " ("
											+ remoteName + ")");
								} else {
									app.sendStatus("VREC,-1,4,2,"
											+ app.escape(shownUrl)
											+ ",no upload data,"
											+ (userRequested ? "USER" : "AUTO"));
									app.log(app.eventLogLevel, "WARNING, ftp upload error no data uploaded " + PhoneCore.intToString(len)
													+ " bytes for ftp upload to: "
													+ shownUrl + " from xfile: " + fileName
													+ " (" + remoteName + ")");
								}
								
							} 
						}
					}
	
				} catch (Throwable e) {
	
					if (e != null) {
						// The exception message is escaped like the URL, because the fields of the
						// status line are comma-separated.
						app.sendStatus("VREC,-1,4,2,"
								+ app.escape(shownUrl)
								+ ","
								+ app.escape("upload error "
										+ e.getMessage()) + ","
								+ (userRequested ? "USER" : "AUTO"));
					} else {
						app.sendStatus("VREC,-1,4,2,"
								+ app.escape(shownUrl) + ",upload error,"
								+ (userRequested ? "USER" : "AUTO"));
					}
	
					// Only at logLevel 5 or above is the target URL added to the exception log.
					if (app.logLevel >= 5)
						app.logException(2,
								"ftp upload error1 (" + remoteName
										+ " " + PhoneCore.intToString(state) + ") to " + shownUrl, e);
					else
						app.logException(2,
								"ftp upload error1 (" + remoteName
										+ " " + PhoneCore.intToString(state) + ")", e);
				}
	
				// Runs after a success and after a caught failure alike, closing the file and
				// connection streams that were opened.
				try {
					app.lastActivityTime = PhoneCore.currentTime();
					if (in != null)
						in.close();
					if (out != null)
						out.close();
					if (con != null)
						con.close();
				} catch (Throwable e) {
					app.logException(4,
							"ftp upload error3 " + remoteName, e);
				}
	
			} catch (Throwable e) {

				// Reached by failures outside the transfer block, such as in registerThread or
				// onThreadStart, which are reported as upload error x.
				if (e != null) {
					app.sendStatus("VREC,-1,4,2," + app.escape(shownUrl) + ","
							+ app.escape("upload error x " + e.getMessage()) + "," + (userRequested ? "USER" : "AUTO"));
				} else {
					app.sendStatus("VREC,-1,4,2," + app.escape(shownUrl) + ",upload error x" + "," + (userRequested ? "USER" : "AUTO"));
				}
				
				app.logException(2, "ftp upload error4 "
						+ remoteName, e);
			}
			
			
			try {
				// Deletion needs the default target, mode 2, and either a successful upload or
				// retries turned off. When retries are on, a failed file is kept and its pair
				// appended to pendingUploads again, so the pair may be listed twice until a later
				// success removes both.
				if (useDefault && mode == 2 && (uploaded || app.retryFailedUploads < 1)) {
					app.log(5, "EVENT, removing local file "
							+ fileName);
					app.deleteFile(fileName);
					app.deleteFile(app.changeExtension(fileName, "wav"));
					app.deleteFile(app.changeExtension(fileName, "mp3"));
					app.deleteFile(app.changeExtension(fileName, "ogg"));
					app.deleteFile(app.changeExtension(fileName, "gsm"));
					app.lastRecordingFile = "";
				} else {
					if (!uploaded && app.retryFailedUploads > 0) {
						app
								.log(5,
										"EVENT, not removing local file a "
												+ fileName);
						app.pendingUploads += remoteName + "," + fileName
								+ ",";

						app.settings.asynccfgsave = PhoneCore.currentTime();
					} else {
						app
								.log(5,
										"EVENT, not removing local file b "
												+ fileName);
					}
				}

				app.lastActivityTime = PhoneCore.currentTime();
				
			} catch (Throwable t) {
				app.logException(2, "ftp upload error5 "
						+ remoteName, t);
			}
			
			
		} catch (Throwable e) {
			// Last-resort catch: it logs a fixed marker and ends the thread without sending a
			// status message.
			PhoneCore.logFatal("FATALCATCH: hv564ddsd");
		}
	}

}
