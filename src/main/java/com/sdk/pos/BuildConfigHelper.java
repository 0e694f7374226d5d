/*
 * Reads the application id and version name from string resources for the SDK's application
 * descriptor. A failed lookup is logged and gives an empty string, and the flavor is always empty.
 */
package com.sdk.pos;

import android.content.Context;

import com.torrovik.utils.logger.Logger;
import com.sdk.R;

public class BuildConfigHelper {

  private static final String TAG = BuildConfigHelper.class.getSimpleName();

  private final Context context;


  BuildConfigHelper(Context context) {
    this.context = context;
  }

  public String getApplicationId() {
    return getValue(R.string.sdk_pos_application_id);
  }

  public String getVersion() {
    return getValue(R.string.sdk_pos_version_name);
  }

  private String getValue(int id) {
    String value = "";
    try {
      value = context.getResources().getString(id);
    } catch (Exception e) {
      Logger.instance().e(TAG, String.format("Failed get property %d. Error: %s", id, e.toString()));
    }
    return value;
  }

  public String getFlavor() {
    return "";
  }
}
