/*
 * Answers numbered messages with JSON strings describing the current user. onMessageReceive picks
 * a handler by message id. The user id comes from a fresh UserProfileHttpClient request, while
 * name and avatar are read straight from the provider. Every reply has the shape
 * {"statusCode":…,"message":…}; an empty string means an unknown id or a failed JSON build.
 */
package com.htc.store.sdk.pluto;

import android.content.Context;
import android.util.Log;

import com.htc.store.sdk.IMessageListener;
import com.htc.store.sdk.uranus.Status;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileMessageListener implements IMessageListener {
  private static final String TAG = UserProfileMessageListener.class.getSimpleName();
  private static final int MSG_GET_USERID = 300000;
  private static final int MSG_GET_USERNAME = 300001;
  private static final int MSG_GET_USERAVATAR_URL = 300002;
  private UserProfileStore.DataProvider mProvider;


  private UserProfileMessageListener setProvider(UserProfileStore.DataProvider provider) {
    this.mProvider = provider;
    return this;
  }

  public static UserProfileMessageListener newInstance(Context context, UserProfileStore.DataProvider provider) {
    UserProfileMessageListener instance = new UserProfileMessageListener();
    return instance.setProvider(provider);
  }


  @Override
  public String onMessageReceive(int messageID, String message) {
    Log.d(TAG, "msg id = " + messageID);
    String msg = "";
    switch (messageID) {
      case MSG_GET_USERID:
        Log.d(TAG, "MSG_GET_USERID");
        msg = getUserID();
        break;
      case MSG_GET_USERNAME:
        Log.d(TAG, "MSG_GET_USERNAME");
        msg = getUserName();
        break;
      case MSG_GET_USERAVATAR_URL:
        Log.d(TAG, "MSG_GET_USERAVATAR_URL");
        msg = getAvatar();
        break;
      default:
        break;
    }
    return msg;
  }


  public String getUserID() {
    String msg = "";
    // A new client per call means each user-id message hits the network, and no id is kept between
    // messages.
    UserProfileHttpClient restfulClient = new UserProfileHttpClient(mProvider);
    Status.CodeMsg codeMsg = restfulClient.getAccPublicId();
    // Both branches emit the same shape: on success statusCode is 0 and message is the user id,
    // otherwise it is the client's error code with its body or exception text.
    if (codeMsg.getCode() == Status.SUCCESS) {
      try {
        JSONObject jsonS = new JSONObject();
        jsonS.put("statusCode", Status.SUCCESS);
        jsonS.put("message", codeMsg.getMsg());
        msg = jsonS.toString();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      try {
        JSONObject jsonS = new JSONObject();
        jsonS.put("statusCode", codeMsg.getCode());
        // If the message is null, org.json's put removes the key, so the reply carries only
        // statusCode.
        jsonS.put("message", codeMsg.getMsg());
        msg = jsonS.toString();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return msg;
  }

  public String getUserName() {
    String msg = "";
    try {
      JSONObject jsonS2 = new JSONObject();
      // statusCode is always SUCCESS here, and a null name from the provider drops the message key
      // rather than reporting an error.
      jsonS2.put("statusCode", Status.SUCCESS);
      jsonS2.put("message", mProvider.getUserName());
      msg = jsonS2.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return msg;
  }

  public String getAvatar() {
    String msg = "";
    try {
      JSONObject jsonS3 = new JSONObject();
      // Works like getUserName, with the provider's avatar URL as the message.
      jsonS3.put("statusCode", Status.SUCCESS);
      jsonS3.put("message", mProvider.getUserAvatar());
      msg = jsonS3.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return msg;
  }

}
