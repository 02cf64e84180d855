package net.daum.mf.push.impl;

import android.content.Context;

/**
 * 메시지 시퀀스를 관리하는 싱글톤 클래스
 * @module PushLibrary
 */
public class PushLibraryMsgSeqManager {

	/**
	 * Sequences are persisted joined by this separator, so a sequence containing a comma would
	 * come back split into parts.
	 */
	private static final String SEPARATOR = ",";
	
	/**
	 * Ring buffer size. Only the most recent 100 distinct sequences are kept for duplicate checks.
	 */
	private static final int MAX_LENGTH = 100;

	/** The instance. */
	private final static PushLibraryMsgSeqManager instance = new PushLibraryMsgSeqManager();
	
	public static PushLibraryMsgSeqManager getInstance() {
		return instance;
	}

	/** The msg seq list. */
	private String[] msgSeqList;
	
	/** The insert index. */
	private int insertIndex;
	
	/**
	 * Instantiates the PushLibraryMsgSeqManager.
	 */
	private PushLibraryMsgSeqManager() {
	}


	/**
	 * Initialize.
	 * @param context the context
	 */
	private void init(Context context) {
		// Loaded lazily on the first check, and again after clear().
		msgSeqList = new String[MAX_LENGTH];
		insertIndex = 0;
		String msgSeqListStr = PushLibraryManager.getInstance().getPushNotiMsgSeqList(context);
		if(msgSeqListStr != null) {
			parseMsgSeqListStr(msgSeqListStr);
		}
	}
	
	/**
	 * Parses the msg seq list str.
	 * @param msgSeqListStr the msg seq list str
	 */
	private void parseMsgSeqListStr(String msgSeqListStr) {
		String[] str = msgSeqListStr.split(SEPARATOR);
		// A stored list longer than MAX_LENGTH is ignored and the buffer starts empty. Otherwise
		// insertion continues after the loaded entries.
		if(str.length <= MAX_LENGTH) {
			insertIndex = str.length;
			System.arraycopy(str, 0, msgSeqList, 0, str.length);
		}
		
	}

	/**
	 * Adds the msg seq.
	 * @param context the context
	 * @param msgSeq the msg seq
	 */
	public synchronized void add(Context context, String msgSeq) {
		// Duplicates are not stored again. The check also loads the list when needed.
		if(!checkMsgSeq(context, msgSeq)) {
			// When full, the oldest slot is overwritten: the 101st sequence replaces slot 0.
			if (insertIndex >= MAX_LENGTH) {
				insertIndex = 0;
			}
			msgSeqList[insertIndex++] = msgSeq;
			// The whole buffer is rewritten to preferences after every new sequence.
			PushLibraryManager.getInstance().setPushNotiMsgSeqList(context, this.toString());
		}
	}
	
	/**
	 * 같은 값을 가진 메시지가 있는지 검색 .
	 * @param object the object
	 * @return true, if successful
	 */
	private boolean contain(String object){
		// A null sequence never matches. Unused slots are null.
		if(object != null) { 
        	for (String msgSeq : msgSeqList) {
                if (object.equals(msgSeq))
                    return true;
            }
		}
		return false;
	}
	
	/**
	 * Check msg seq.
	 * @param context the context
	 * @param msgSeq the msg seq
	 * @return true, if successful
	 */
	public synchronized boolean checkMsgSeq(Context context, String msgSeq) {
		if(this.msgSeqList == null) { 
        	init(context);	
		}
		return contain(msgSeq);
	}

	/**
	 * Clear.
	 *
	 * @param context the context
	 */
	public synchronized void clear(Context context) {
		insertIndex = 0;
		// Setting the array to null forces the next check to reload from the preferences cleared
		// just below.
		msgSeqList = null;
		PushLibraryManager.getInstance().setPushNotiMsgSeqList(context, null);
	}

	/**
	 * Checks if is empty.
	 *
	 * @param str the str
	 * @return true, if is empty
	 */
	private boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0 || "null".equals(str);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder strB = new StringBuilder();
		// Entries are written oldest first, so a reload continues overwriting the oldest slot.
		int start = isEmpty(msgSeqList[msgSeqList.length - 1]) ? 0 : insertIndex % msgSeqList.length;
		for (int i = 0; i < msgSeqList.length; i++) {
			String seq = msgSeqList[(start + i) % msgSeqList.length];
			// Stops at the first null, "" or "null" entry, so anything after such a slot is not
			// saved.
			if (isEmpty(seq)) {
				break;
			}
			strB.append(seq);
			// An early stop leaves a trailing separator. For example, ["a","b",null,...] gives
			// "a,b,". split drops the trailing empty string, so reloading restores two entries.
			if (i < msgSeqList.length - 1) {
				strB.append(SEPARATOR);
			}

		}
		return strB.toString();
	}
}
