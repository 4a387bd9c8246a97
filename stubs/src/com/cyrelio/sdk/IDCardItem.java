/*
 * Stand-in for the card-reader SDK's card result (com.cyrelio.sdk.IDCardItem), not in the tree and not served
 * by any registry. A result is either a code (retCode: 1 read, anything else an error) or a reader's answer
 * frame: two command bytes, a status byte, then the card as the stand-in reader (bt.BtReadClient) holds it,
 * a UTF-8 JSON object named by these fields, with the photo as Base64 image data under "photo".
 */
package com.cyrelio.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyrelio.sdk.utils.Base64;
import com.cyrelio.sdk.utils.LogUtils;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class IDCardItem
{
    public int retCode;
    public String partyName, gender, nation, bornDay, certAddress, certNumber, certOrg, effDate, expDate;
    public String idCardType, englishName;
    public String dn, uuid, nfcSignature, timeTag;
    public Bitmap picBitmap;

    public IDCardItem(int code)
    {
        retCode = code;
    }

    public IDCardItem(byte[] frame)
    {
        retCode = 2;
        try
        {
            JSONObject card = new JSONObject(new String(frame, 3, frame.length - 3, StandardCharsets.UTF_8));
            partyName = card.optString("partyName");
            gender = card.optString("gender");
            nation = card.optString("nation");
            bornDay = card.optString("bornDay");
            certAddress = card.optString("certAddress");
            certNumber = card.optString("certNumber");
            certOrg = card.optString("certOrg");
            effDate = card.optString("effDate");
            expDate = card.optString("expDate");
            idCardType = card.optString("idCardType");
            englishName = card.optString("englishName");
            String photo = card.optString("photo");
            if (!photo.isEmpty())
            {
                byte[] image = Base64.decode(photo);
                picBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            }
            retCode = 1;
        }
        catch (Exception e)
        {
            LogUtils.w("card: " + e);
        }
    }
}
