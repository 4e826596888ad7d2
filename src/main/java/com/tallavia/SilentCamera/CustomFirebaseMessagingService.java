/*
 * Turns an incoming data message into a notification that opens CameraActivity. onMessageReceived
 * reads the title, message, action and eight optional emoji code fields from the data map. It then
 * drops the message for annual subscribers or according to the user's notification setting.
 * Otherwise it converts hex emoji codes into characters and posts the notification on a
 * high-importance channel, then logs a receive event. Any exception at any step ends handling
 * silently, with nothing shown.
 */
package com.tallavia.SilentCamera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.in.app.camcap.R;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            String title = message.getData().get("title");
            String body = message.getData().get("message");
            String action = message.getData().get("action");
            String emojiTitleLast1 = message.getData().get("emoji_title_last_1");
            String emojiTitleLast2 = message.getData().get("emoji_title_last_2");
            String emojiTitleFirst0 = message.getData().get("emoji_title_first_0");
            String emojiTitleFirst1 = message.getData().get("emoji_title_first_1");
            String emojiTitleFirst2 = message.getData().get("emoji_title_first_2");
            String emoji = message.getData().get("emoji");
            String emojiMessageFirst0 = message.getData().get("emoji_message_first_0");
            String emojiMessageFirst1 = message.getData().get("emoji_message_first_1");
            String[] emojiList = new String[]{emoji, emojiTitleLast1, emojiTitleLast2, emojiTitleFirst0, emojiTitleFirst1, emojiTitleFirst2, emojiMessageFirst0, emojiMessageFirst1};

            App app = (App) getApplication();
            // A message that would open the purchase screen is dropped when any annual SKU flag is
            // true in prefs.
            if (action != null && action.equals("PurchaseActivity") && app.isAnyFlagSet(PurchaseActivity.skuAnnually)) return;

            // The setting is read straight from the "info" SharedPreferences file and defaults to
            // 1 when unset.
            int notification = this.getSharedPreferences("info", MODE_PRIVATE).getInt("notification", 1);
            // Because && binds tighter than ||, this reads as notification==0 || (notification==2
            // && action set && action not "update"). A value of 0 drops everything, and 2 keeps
            // only "update" messages and messages with no action. A value of 1, or any other
            // value, keeps all messages.
            if(notification==0 || notification==2 && action != null && !action.equals("update"))return;


            for (int i = 0; i < 8; i++) {
                // A field is kept only if it starts with "0x". Integer.decode reads it as hex, and
                // Character.toChars gives one char, or two for code points above 0xFFFF, so
                // "0x1F4F7" becomes a surrogate pair. A missing or non-hex field becomes "", and a
                // malformed value such as "0xZZ" throws and aborts the whole message.
                if(emojiList[i]!=null&&emojiList[i].matches("0x.*"))emojiList[i] =new String(Character.toChars(Integer.decode(emojiList[i])));
                else emojiList[i]="";
            }
            if(title==null)title="";
            if(body==null)body="";

            // Before Lollipop the full app icon is used. From Lollipop on, a white icon is chosen:
            // the update icon when the action is "update", otherwise the camera icon.
            int smallIconId = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP?R.drawable.ic_silentcamera:"update".equals(action)?R.drawable.ic_system_update_white_24dp:R.drawable.ic_camera_white_24dp;

            Intent intent = new Intent(this, CameraActivity.class);
            intent.setAction(action);
            intent.putExtra("from", "notification");
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // With request code 0 and FLAG_CANCEL_CURRENT, any earlier PendingIntent of this kind
            // is cancelled and replaced by one carrying this message's action.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // This channel id must match the channel created below on Android O and later, or the
            // notification has no channel there.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,"channel_notification");
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // The pattern is a 0 ms wait, 200 ms vibration, 100 ms pause, then 200 ms vibration.
            mBuilder.setVibrate(new long[] { 0, 200, 100, 200});
            mBuilder.setAutoCancel(true);
            mBuilder.setColor(Color.RED);
            mBuilder.setSmallIcon(smallIconId);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_silentcamera));
            // The title is three leading emoji, then the title text, then the main emoji and two
            // trailing ones. The text is two leading emoji and then the body; unused slots are
            // empty strings.
            mBuilder.setContentTitle(emojiList[3] + emojiList[4] + emojiList[5] + title + emojiList[0] + emojiList[1] + emojiList[2]);
            mBuilder.setContentText(emojiList[6] + emojiList[7] + body);
            mBuilder.setContentIntent(contentIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Creating the channel on every message is allowed, because creating one with an
            // existing id does not reset the importance or other settings it was first made with.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelName=getString(R.string.notification);
                NotificationChannel myNotificationChannel = new NotificationChannel("channel_notification",channelName, NotificationManager.IMPORTANCE_HIGH);
                myNotificationChannel.setShowBadge(true);
                myNotificationChannel.enableLights(true); // 通知時にライトを光らせるか否か
                myNotificationChannel.setLightColor(Color.RED); // 通知時のライトの色
                myNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); // ロック画面を表示中に通知を可視状態にするか否か
                myNotificationChannel.enableVibration(true); // vibration
                notificationManager.createNotificationChannel(myNotificationChannel);
            }
            // The fixed id 0 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(0, mBuilder.build());
            app.logEventWithParam("notification", "action", "receive");
        }catch(Throwable e){}
    }
}
