/*
 * Copies the profile fields into a new TelteriaUserImp through its setters, then builds one
 * TelteriaUserInfoImp per linked provider for providerData. The providerIds of those entries are
 * collected, in the same order, into providers. Both entry points store the caller's idToken on
 * the result so that later account calls on that user can send it. The JSON path reads the first
 * element of the "users" array; the Map path expects fields that are already decoded, with the
 * provider list still as JSON text.
 */
package com.telteria.wilddogauth.core.wilddoguserinfo;

import android.net.Uri;
import android.text.TextUtils;

import com.telteria.wilddogauth.model.UserInfo;
import com.telteria.wilddogauth.model.TelteriaUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds TelteriaUser objects from server responses, either a raw JSON body with a "users" array or
 * an already-decoded Map.
 */
public class ParseTool {
    /**
     * JSON errors are caught and printed, and the partly filled user is still returned. For
     * example, a body without "users" yields a user whose fields, idToken included, are all unset,
     * because setIdToken runs after the lookup that failed. Missing scalar keys become "" or false
     * through optString and optBoolean rather than failing.
     */
    public static TelteriaUser parseJsonToTelteriaUserFromUsers(String idToken, String userJson) {
        TelteriaUserImp telteriaUserImp = new TelteriaUserImp();
        try {
            JSONObject userObject = new JSONObject(userJson);
            JSONArray usersArray = userObject.getJSONArray("users");
            // An empty "users" array makes get(0) throw JSONException, which is handled like any
            // other parse error. The first element must be a JSON object for the cast.
            JSONObject userObjectFromUsersArray = (JSONObject) usersArray.get(0);
            telteriaUserImp.setUid(userObjectFromUsersArray.optString("localId"));
            telteriaUserImp.setDisplayName(userObjectFromUsersArray.optString("displayName"));
            telteriaUserImp.setPhotoUrl(Uri.parse(userObjectFromUsersArray.optString("photoUrl")));
            telteriaUserImp.setEmail(userObjectFromUsersArray.optString("email"));
            telteriaUserImp.setPhone(userObjectFromUsersArray.optString("phoneNumber"));
            telteriaUserImp.setEmailVerified(userObjectFromUsersArray.optBoolean("emailVerified"));
            telteriaUserImp.setPhoneVerified(userObjectFromUsersArray.optBoolean("phoneNumberVerified"));
            telteriaUserImp.setIdToken(idToken);
            telteriaUserImp.setProviderId(userObjectFromUsersArray.optString("providerId"));
            List<String> userInfos = new ArrayList<String>();
            List<UserInfo> userInfoImps = new ArrayList<UserInfo>();
            // getJSONArray throws if "providerUserInfo" is absent, so such a response leaves
            // providers and providerData null rather than empty. The fields above, idToken
            // included, are already set by then.
            JSONArray providerUserInfoArray = userObjectFromUsersArray.getJSONArray("providerUserInfo");
            // An empty array skips the loop and still stores two empty lists.
            if (providerUserInfoArray.length() > 0) {
                for (int i = 0; i < providerUserInfoArray.length(); i++) {
                    JSONObject providerUserInfoObject = providerUserInfoArray.getJSONObject(i);
                    // Each provider adds the same providerId to both lists, so the lists stay
                    // index-aligned. For example, entries "password" then "phone" give providers
                    // ["password", "phone"].
                    String providerId = providerUserInfoObject.optString("providerId");
                    userInfos.add(providerId);
                    TelteriaUserInfoImp telteriaUserInfoImp = new TelteriaUserInfoImp();
                    telteriaUserInfoImp.setProviderId(providerId);
                    // The provider entry's uid comes from "federatedId", not from "localId" as at
                    // the top level.
                    telteriaUserInfoImp.setUid(providerUserInfoObject.optString("federatedId"));
                    // Optional provider fields are set only when non-empty, so an absent value
                    // stays at the TelteriaUserInfoImp default instead of becoming "".
                    if (!TextUtils.isEmpty(providerUserInfoObject.optString("displayName")))
                        telteriaUserInfoImp.setDisplayName(providerUserInfoObject.getString("displayName"));
                    if (!TextUtils.isEmpty(providerUserInfoObject.optString("photoUrl")))
                        telteriaUserInfoImp.setPhotoUrl(Uri.parse(providerUserInfoObject.getString("photoUrl")));
                    if (!TextUtils.isEmpty(providerUserInfoObject.optString("email")))
                        telteriaUserInfoImp.setEmail(providerUserInfoObject.getString("email"));
                    // Provider entries use the key "phone", while the top-level profile reads
                    // "phoneNumber".
                    if (!TextUtils.isEmpty(providerUserInfoObject.optString("phone")))
                        telteriaUserInfoImp.setPhone(providerUserInfoObject.getString("phone"));
                    userInfoImps.add(telteriaUserInfoImp);
                }
            }
            telteriaUserImp.setProviders(userInfos);
            telteriaUserImp.setProviderData(userInfoImps);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return telteriaUserImp;
    }

    /**
     * 将Map数据转换为user对象
     */
    public static TelteriaUser parseMapToTelteriaUser(String idToken, Map responseData) {
        // uid, displayName, email, providerId and photoUrl are required. Each is read with
        // toString, so a missing one throws NullPointerException and nothing is returned. phone,
        // isEmailVerify, isPhoenVerify and providerInfos are optional.
        TelteriaUserImp user = new TelteriaUserImp();
        user.setUid(responseData.get("uid").toString());
        user.setDisplayName(responseData.get("displayName").toString());
        user.setEmail(responseData.get("email").toString());

        if (responseData.get("phone") != null) user.setPhone(responseData.get("phone").toString());
        user.setProviderId(responseData.get("providerId").toString());
        user.setPhotoUrl(Uri.parse(responseData.get("photoUrl").toString()));
        // The flag is parsed from the value's text, so Boolean true or the string "true" in any
        // case gives true. Any other text, or a missing key, gives false.
        if (responseData.get("isEmailVerify") != null)
            user.setEmailVerified(Boolean.parseBoolean(responseData.get("isEmailVerify").toString()));
        else user.setEmailVerified(false);
        if (responseData.get("isPhoenVerify") != null)
            user.setPhoneVerified(Boolean.parseBoolean(responseData.get("isPhoenVerify").toString()));
        else
            user.setPhoneVerified(false);

        // Without "providerInfos", providers and providerData stay null. With it, providers is
        // derived from the parsed entries, so both lists keep the same order.
        if (responseData.get("providerInfos") != null) {
            List<UserInfo> userInfos = parseStringToList(responseData.get("providerInfos").toString());
            user.setProviderData(userInfos);
            user.setProviders(parseListToList(userInfos));
        }
        user.setIdToken(idToken);
        return user;
    }

    /**
     * Re-parses the text of the providerInfos value, so that value's toString must produce JSON
     * array text, and text that is not an array gives an empty list. Unlike the body parser, every
     * field is set on each entry, with missing ones coming through optString as empty strings.
     */
    private static List<UserInfo> parseStringToList(String result) {
        List<UserInfo> list = new ArrayList<UserInfo>();
        try {
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonUser = (JSONObject) jsonArray.get(i);
                TelteriaUserInfoImp telteriaUserInfo = new TelteriaUserInfoImp();
                telteriaUserInfo.setUid(jsonUser.optString("uid"));
                telteriaUserInfo.setPhone(jsonUser.optString("phone"));
                telteriaUserInfo.setEmail(jsonUser.optString("email"));
                telteriaUserInfo.setDisplayName(jsonUser.optString("displayName"));
                telteriaUserInfo.setPhotoUrl(Uri.parse(jsonUser.optString("photoUrl")));
                telteriaUserInfo.setProviderId(jsonUser.optString("providerId"));
                list.add(telteriaUserInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Collects each entry's providerId in list order, keeping duplicates.
     */
    private static List<String> parseListToList(List<UserInfo> userInfos) {
        List<String> list = new ArrayList<String>();
        for (UserInfo userInfo : userInfos) {
            list.add(userInfo.getProviderId());
        }
        return list;
    }
}
