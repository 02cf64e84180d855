package net.daum.mf.push.aom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * AOM 클라이언트가 보낸 intent(receive.* 및 패키지 추가/삭제)를 PushNotiAOMService로 넘긴다.
 * 매니페스트에서 꺼진 채로 선언되고, MobilePushLibrary.enableReciver("aom")가 켠다.
 */
public class PushNotiAOMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PushNotiAOMService.runIntentInService(context, intent);
	}
}
