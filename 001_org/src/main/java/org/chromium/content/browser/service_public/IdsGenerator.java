/*
 * Derives short pairing ids from a content id: four pin pair ids and one service pair id. Short
 * ids are built directly from the content id. Longer ones take its first character plus hex digits
 * of MathProxy.getCheckSum(content_id).
 */
package org.chromium.content.browser.service_public;

import android.os.Bundle;
import android.util.Log;

import cn.seldanix.process_utils.MathProxy;

public class IdsGenerator
{
  /**
   * Serves as the number of pin ids, the length of each hashed pin id, and the short-id threshold.
   */
  private static final int PIN_PAIR_ID_MAX_LEN = 4;
  private static final int SERVICE_PAIR_ID_MAX_LEN = 8;
  private static final String TAG = "IdsGenerator";

  // return four pin pair ids derived from the content_id, stored under the keys "ID0".."ID3"
  public static Bundle getPinPairIds(String content_id)
  {
    Bundle pin_pair_ids = new Bundle();
    int i = 0;

    // if the content_id is too short, we just simple append the idx(0,1,2,3) to the end of content id
    if (content_id.length() < PIN_PAIR_ID_MAX_LEN)
    {
      // For example, content_id "ab" gives ab0, ab1, ab2 and ab3.
      for (i=0; i<PIN_PAIR_ID_MAX_LEN; ++i)
        pin_pair_ids.putString("ID"+i, content_id+i);
    }
    else
    {
      int check_sum_integer = MathProxy.getCheckSum(content_id);
      for (i=0; i<PIN_PAIR_ID_MAX_LEN; ++i)
      {
        // The first character plus three hex digits of checksum+i. For checksum 0x123 and i=1,
        // 0x124 is written lowest digit first as "421", so "game" yields "g421".
        String pin_pair_id = content_id.substring(0, 1) + intToHexString(check_sum_integer + i, PIN_PAIR_ID_MAX_LEN - 1);
        pin_pair_ids.putString("ID" + i, pin_pair_id);
        Log.i(TAG, "getPinPairIds(): idx=" + i + " origin_string=[" + content_id + "] result=[" + pin_pair_id + "]");
      }
    }

    return pin_pair_ids;
  }

  public static String getServicePairId(String content_id)
  {
    String service_pair_id = content_id;
    // Ids of up to eight characters are used as they are. Longer ones become the first character
    // plus seven checksum hex digits, eight characters in all.
    if (content_id.length() > SERVICE_PAIR_ID_MAX_LEN)
    {
      int check_sum_integer = MathProxy.getCheckSum(content_id);
      service_pair_id = content_id.substring(0, 1) + intToHexString(check_sum_integer, SERVICE_PAIR_ID_MAX_LEN - 1);
    }
    Log.i(TAG, "getServicePairId(): content_id=" + content_id + " service_pair_id=" + service_pair_id);
    return service_pair_id;
  }

  // lowest nibble first
  private static String intToHexString(int number, int output_string_len)
  {
    // Emits exactly output_string_len digits and drops any higher nibbles; for example 0x2F with
    // length 3 gives "f20". Negative inputs still give valid digits, because only the low four
    // bits index the table.
    String hex_string = "0123456789abcdef";
    int input_int = number;
    StringBuilder sb = new StringBuilder(output_string_len);
    for (int i=0; i<output_string_len; ++i)
    {
      int hex_idx = input_int & 0xF;
      sb.append(hex_string.charAt(hex_idx));
      input_int >>= 4;
    }
    return sb.toString();
  }
}
