package net.daum.mf.push;

/**
 * 푸시 처리 Exception
 * Push Library에서 발생되는 일반적인 Exception.
 * 
 *
 */
public class PushNotiException extends Exception {
	/**
	 * Kept fixed so serialized forms of this exception stay compatible.
	 */
	private static final long serialVersionUID = 382998424167761938L;

	public PushNotiException(String errorMessage) {
		super(errorMessage);
	}
}
