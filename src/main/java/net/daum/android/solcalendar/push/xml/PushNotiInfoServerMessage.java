package net.daum.android.solcalendar.push.xml;

/**
 * The message element of a push server reply: result code, status and description.
 */
public class PushNotiInfoServerMessage {
	private String code;
	private String status;
	private String description;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
