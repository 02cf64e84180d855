/*
 * Holds a parsed push server response: the nested server message plus the notiFlag and msgSeq
 * strings. It is the target type of the root node in PushNotiXmlDataHandler's XML mapping.
 */
package net.daum.android.solcalendar.push.xml;

public class PushNotiInfo {
	private PushNotiInfoServerMessage message;
	private String notiFlag;
	private String msgSeq;

	public PushNotiInfoServerMessage getMessage() {
		return message;
	}

	public void setMessage(PushNotiInfoServerMessage message) {
		this.message = message;
	}

	public String getNotiFlag() {
		return notiFlag;
	}

	public void setNotiFlag(String notiFlag) {
		this.notiFlag = notiFlag;
	}

	public String getMsgSeq() {
		return msgSeq;
	}

	public void setMsgSeq(String msgSeq) {
		this.msgSeq = msgSeq;
	}
}
