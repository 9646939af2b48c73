/*
 * Keeps the app's user profile, login flags, location and a few app settings in one private
 * SharedPreferences file, read and written through a single shared instance. Most string values
 * are stored with both the key name and the value passed through Crypto.encrypt, and are read back
 * by encrypting the same key name and passing the result to Crypto.decrypt. Boolean flags and the
 * version number are stored under plain key names with no encryption. Each save method opens its
 * own editor and calls commit, so every value is written separately.
 */
package com.lantalix.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Each value has a save method that writes it and a getter that reads it back. The string getters
 * return a fixed default when nothing was saved, and the boolean getters return false unless
 * noted.
 */
public class OperateSharePreferences {

    /**
     * The Crypto instance is built with this value, so changing it or the class name may change
     * how values are encrypted and make old entries unreadable.
     */
    private final String TAG = OperateSharePreferences.class.getSimpleName();
    /**
     * This is the name of the preferences file. Renaming it starts a new, empty file, and every
     * getter then falls back to its default.
     */
    private final String SP_FILE_NAME_USER="aldif";
    /**
     * This key and the other boolean keys are stored under their plain names. Only the string
     * fields go through Crypto.
     */
    private final String SP_LOGIN_STATE="isLogin";
    private final String SP_USER_IS_AUTO_LOGIN="isAutoLogin";
    private final String SP_USER_ID="userId";
    private final String SP_USER_TYPE="type";
    private final String SP_USER_CODE="userCode";
    private final String SP_USER_CARD="userCard";
    private final String SP_USER_ADDRESS="userAddress";
    private final String SP_USER_IDCARD="idCard";
    private final String SP_USER_NAME="userName";
    private final String SP_USER_NICKNAME="userNickname";
    private final String SP_USER_PASSWORD="password";
    private final String SP_USER_IMAGE = "iamge";
    private final String SP_USER_SCORE = "score";
    private final String SP_USER_CASH = "cash";
    private final String SP_USER_EXCHANGE_RATE = "ExchangeRate";
    private final String SP_USER_DISCOUNT_RATE = "DiscountRate";
    private final String SP_USER_SEX = "sex";
    private final String SP_INDIVIDUALITY_SIGNATURE = "individualitySignature";
    private final String SP_USER_PHONE = "phone";
    private final String SP_USER_EMAIL = "email";
    private final String SP_USER_RECEIVE = "Receive";
    private final String SP_USER_PROFIT = "Profit";
    private final String SP_USER_IS_REMEMBER_INFOS = "isRememberInfos";
    private final String SP_USER_LOCATION_ADDRESS = "location";
    private final String SP_USER_LOCATION_LATITUDE = "Latitude";
    private final String SP_USER_LOCATION_LONGITUDE = "Longitude";
    private final String SP_USER_LOCATION_PROVINCE = "province";
    private final String SP_USER_LOCATION_CITY = "city";
    private final String SP_USER_LOCATION_DISTRICT = "district";
    private final String SP_USER_IS_NEADHELP = "isNeadHelp";
    private final String SP_NOTICE_INFO = "notice_info";
    private final String SP_REGISTER_SCORE = "register_score";
    private final String HAS_NET = "hasNet";
    private final String SP_VERSION = "versionCode";
    private final String IS_GUIDE = "guide";

    /**
     * The first key holds a boolean flag under its plain name. The two keys after it hold
     * encrypted strings.
     */
    private final String SP_chooseduibi = "choose_duibi";
    private final String SP_minduibi1 = "minduibi";
    private final String SP_maxduibi1 = "maxduibi";

    /**
     * The single shared instance is created on the first call to getInstance.
     */
    private static OperateSharePreferences instance;
    /**
     * Every method reads and writes the same file through this handle, so all values share one key
     * space.
     */
    private SharedPreferences mUserInfoSharedPreferences;
    /**
     * All encrypted keys and values go through this one object. A read can only find what a save
     * wrote if encrypt gives the same result for the same key name on every call.
     */
    private Crypto crypto;


    /**
     * The constructor is private, so getInstance is the only way to get an object. It builds the
     * Crypto before opening the file.
     */
    private OperateSharePreferences(Context context){
        crypto=new Crypto(TAG);
        mUserInfoSharedPreferences=context.getSharedPreferences(SP_FILE_NAME_USER,Context.MODE_PRIVATE);
    }

    /**
     * The first call builds the instance from MyApplication.getAppContext(). Later calls return
     * that same object without checking the context again.
     */
    public static OperateSharePreferences getInstance(){
        if(instance == null){
            instance = new OperateSharePreferences( MyApplication.getAppContext());
        }
        return instance;
    }

    /**
     * The key name and the value are both encrypted. Without the matching encrypted lookup in
     * getMinduibi, the value can't be found again.
     */
    public void saveMinduibi(String minduibi) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_minduibi1), crypto.encrypt(minduibi));
        editor.commit();
    }
    public void saveMaxduibi(String maxduibi) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_maxduibi1), crypto.encrypt(maxduibi));
        editor.commit();
    }
    /**
     * When nothing is saved, the default is an encrypted empty string, so a missing entry goes
     * through the same decrypt call as a saved one.
     */
    public String getMinduibi(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_minduibi1),crypto.encrypt("")));
    }
    public String getMaxduibi(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_maxduibi1),crypto.encrypt("")));
    }
    /**
     * Unlike the two values above, this flag is stored unencrypted under its plain key.
     */
    public void saveChooseduibi(boolean chooseduibi) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putBoolean(SP_chooseduibi, chooseduibi);
        editor.commit();
    }
    public boolean getChooseduibi(){
        return mUserInfoSharedPreferences.getBoolean(SP_chooseduibi, false);
    }

    public void saveIsNeadHelp(boolean isNeadHelp) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putBoolean(SP_USER_IS_NEADHELP, isNeadHelp);
        editor.commit();
    }

    /**
     * The default is true, so it reads true until saveIsNeadHelp(false) is called. This is the
     * only boolean getter here that does not default to false.
     */
    public boolean isNeadHelp(){
        return mUserInfoSharedPreferences.getBoolean(SP_USER_IS_NEADHELP, true);
    }



    /**
     * commit writes synchronously, and its boolean result is ignored here and in the other save
     * methods.
     */
    public void saveIsLogined(boolean isLogined) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putBoolean(SP_LOGIN_STATE, isLogined);
        editor.commit();
    }

    /**
     * With no saved value this returns false, so the login state counts as logged out until
     * saveIsLogined(true) is called.
     */
    public boolean IsLogined(){
        return mUserInfoSharedPreferences.getBoolean(SP_LOGIN_STATE, false);
    }

    public void saveIsAutoLogin(boolean isAuto) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putBoolean(SP_USER_IS_AUTO_LOGIN, isAuto);
        editor.commit();
    }

    public boolean IsAutoLogin(){
        return mUserInfoSharedPreferences.getBoolean(SP_USER_IS_AUTO_LOGIN, false);
    }

    /**
     * The encrypted key name stored here must match the one built in getUserId. Otherwise the id
     * reads back as an empty string.
     */
    public void saveUserId(String userId) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_ID), crypto.encrypt(userId));
        editor.commit();
    }

    public void saveUserType(String userType) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_TYPE), crypto.encrypt(userType));
        editor.commit();
    }

    public void saveUserName(String userName) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_NAME), crypto.encrypt(userName));
        editor.commit();
    }

    public void saveUserCode(String userCode) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_CODE), crypto.encrypt(userCode));
        editor.commit();
    }

    public void saveUserCard(String userCard) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_CARD), crypto.encrypt(userCard));
        editor.commit();
    }

    public void saveUserAddress(String userAddress) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_ADDRESS), crypto.encrypt(userAddress));
        editor.commit();
    }

    public void saveUserIDCard(String userIDCard) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_IDCARD), crypto.encrypt(userIDCard));
        editor.commit();
    }

    public void saveUserNickname(String userNickname) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_NICKNAME), crypto.encrypt(userNickname));
        editor.commit();
    }

    /**
     * The password is stored the same way as the other strings: encrypted key name, encrypted
     * value.
     */
    public void savePassword(String password) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_PASSWORD), crypto.encrypt(password));
        editor.commit();
    }

    public void saveUserImage(String userImage) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_IMAGE), crypto.encrypt(userImage));
        editor.commit();
    }

    public void saveUserScore(String userScore) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_SCORE), crypto.encrypt(userScore));
        editor.commit();
    }
    public void saveUserCash(String userCash) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_CASH), crypto.encrypt(userCash));
        editor.commit();
    }
    public void saveUserExchangeRate(String userExchangeRate) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_EXCHANGE_RATE), crypto.encrypt(userExchangeRate));
        editor.commit();
    }
    public void saveUserDiscountRate(String userDiscountRate) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_DISCOUNT_RATE), crypto.encrypt(userDiscountRate));
        editor.commit();
    }

    public void saveUserSex(String userSex) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_SEX), crypto.encrypt(userSex));
        editor.commit();
    }
    public void saveUserIndividualitySignature(String individualitySignature) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_INDIVIDUALITY_SIGNATURE), crypto.encrypt(individualitySignature));
        editor.commit();
    }
    public void saveUserPhone(String userPhone) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_PHONE), crypto.encrypt(userPhone));
        editor.commit();
    }
    public void saveUserEmail(String userEmail) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_EMAIL), crypto.encrypt(userEmail));
        editor.commit();
    }
    public void saveNoticeInfo(String  noticeInfo){
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_NOTICE_INFO), crypto.encrypt(noticeInfo));
        editor.commit();
    }
    public void saveRegisterScore(String score) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_REGISTER_SCORE), crypto.encrypt(score));
        editor.commit();
    }

    public void saveUserProfit(String userProfit) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_PROFIT), crypto.encrypt(userProfit));
        editor.commit();
    }
    public void saveUserReceive(String userReceive) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_RECEIVE), crypto.encrypt(userReceive));
        editor.commit();
    }

    /**
     * The default is a plain empty string, not an encrypted one. Decrypt runs only when the stored
     * text is non-blank after trimming, so a missing id returns "" and never reaches Crypto. A
     * blank value is returned as it was stored, not trimmed.
     */
    public String getUserId(){
        String userId =  mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_ID), "");
        if(!userId.trim().equals("")) {
            userId =  crypto.decrypt(userId);
        }
        return userId;
    }

    /**
     * This follows the same blank-check rule as getUserId: missing or whitespace-only values are
     * returned without being decrypted.
     */
    public String getUserType(){
        String userType =  mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_TYPE), "");
        if(!userType.trim().equals("")) {
            userType =  crypto.decrypt(userType);
        }
        return userType;
    }

    /**
     * This and the getters below pass a plain "" default straight to decrypt. When nothing is
     * saved, what comes back depends on how Crypto.decrypt treats an empty string.
     */
    public String getUserName(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_NAME), ""));
    }

    public String getUserCode(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_CODE), ""));
    }

    public String getUserCard(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_CARD), ""));
    }

    public String getUserAddress(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_ADDRESS), ""));
    }

    public String getUserIDCard(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_IDCARD), ""));
    }

    public String getUserNickname(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_NICKNAME), ""));
    }

    public String getPassword(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_PASSWORD), ""));
    }

    public String getUserImage(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_IMAGE), ""));
    }

    /**
     * The default "0" is encrypted first, so an unsaved score goes through decrypt like a saved
     * one.
     */
    public String getUserScore(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_SCORE), crypto.encrypt("0")));
    }

    public String getUserCash(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_CASH), crypto.encrypt("0")));
    }

    /**
     * Float.parseFloat throws NumberFormatException if the decrypted text is not a number. With
     * nothing saved, the encrypted default "0" goes through decrypt, and when decrypt restores "0"
     * it parses to 0.0f. A saved "0.85" that decrypts back to "0.85" gives 0.85f.
     */
    public Float getUserExchangeRate(){
        String userExchangeRate =  crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_EXCHANGE_RATE), crypto.encrypt("0")));
        return Float.parseFloat(userExchangeRate);
    }

    /**
     * The default here is "1", not "0", so an unsaved rate parses to 1.0f. Non-numeric stored text
     * throws NumberFormatException, as in getUserExchangeRate.
     */
    public Float getUserDiscountRate(){
        String userDiscountRate =  crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_DISCOUNT_RATE), crypto.encrypt("1")));
        return Float.parseFloat(userDiscountRate);
    }

    public String getUserPhone(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_PHONE), ""));
    }

    /**
     * When no email is saved, the fixed literal is returned by way of encrypt and then decrypt.
     */
    public String getUserEmail(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_EMAIL), crypto.encrypt("无")));
    }
    public String getNoticeInfo(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_NOTICE_INFO), crypto.encrypt("")));
    }
    /**
     * An unsaved register score falls back to the encrypted literal "20" rather than "0".
     */
    public String getRegisterScore(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_REGISTER_SCORE), crypto.encrypt("20")));
    }
    public String getUserProfit(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_PROFIT), crypto.encrypt("0")));
    }
    public String getUserReceive(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_RECEIVE), crypto.encrypt("0")));
    }
    public String getUserSex(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_SEX), crypto.encrypt("女")));
    }

    public String getUserIndividualitySignature(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_INDIVIDUALITY_SIGNATURE), crypto.encrypt("无")));
    }

    /**
     * This is a plain-key boolean, like the login flags. It is written here and read by
     * IsRememberInfos with a false default.
     */
    public void saveIsRememberInfos(boolean isRememberInfos) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putBoolean(SP_USER_IS_REMEMBER_INFOS, isRememberInfos);
        editor.commit();
    }

    public boolean IsRememberInfos(){
        return mUserInfoSharedPreferences.getBoolean(SP_USER_IS_REMEMBER_INFOS, false);
    }

    /**
     * Location values use the set prefix instead of save, but they are stored the same encrypted
     * way as the user fields.
     */
    public void setUserLocationAddress(String str) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_LOCATION_ADDRESS), crypto.encrypt(str));
        editor.commit();
    }
    /**
     * The default is "0", not an empty string, so callers get "0" when no address has been saved.
     */
    public String getUserLocationAddress(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_LOCATION_ADDRESS), crypto.encrypt("0")));
    }

    public void setUserLocationLatitude(String str) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_LOCATION_LATITUDE), crypto.encrypt(str));
        editor.commit();
    }
    /**
     * The getString result is checked for null first. If it is null, the method returns null
     * without decrypting. Otherwise it calls getString again and decrypts that second result.
     */
    public String getUserLocationLatitude(){
        if(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_LOCATION_LATITUDE), crypto.encrypt("0"))==null){
            return null;
        }else{
            return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_LOCATION_LATITUDE), crypto.encrypt("0")));
        }
    }

    public void setUserLocationLongitude(String str) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_LOCATION_LONGITUDE), crypto.encrypt(str));
        editor.commit();
    }
    /**
     * This works the same way as getUserLocationLatitude: a null getString result gives null, and
     * any other result is read again and decrypted, with "0" as the encrypted default.
     */
    public String getUserLocationLongitude(){
        if(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_LOCATION_LONGITUDE), crypto.encrypt("0"))==null){
            return null;
        }else{
            return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_LOCATION_LONGITUDE), crypto.encrypt("0")));
        }
    }

    public void setUserLocationProvince(String str) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_LOCATION_PROVINCE), crypto.encrypt(str));
        editor.commit();
    }
    /**
     * Province and city default to an encrypted empty string, while district has a fixed
     * place-name default.
     */
    public String getUserLocationProvince(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_LOCATION_PROVINCE), crypto.encrypt("")));
    }

    public void setUserLocationCity(String str) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_LOCATION_CITY), crypto.encrypt(str));
        editor.commit();
    }
    public String getUserLocationCity(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_LOCATION_CITY), crypto.encrypt("")));
    }

    public void setUserLocationDistrict(String str) {
        SharedPreferences.Editor editor;
        editor = mUserInfoSharedPreferences.edit();
        editor.putString(crypto.encrypt(SP_USER_LOCATION_DISTRICT), crypto.encrypt(str));
        editor.commit();
    }
    /**
     * With no district saved, the fixed literal is returned by way of encrypt and then decrypt.
     */
    public String getUserLocationDistrict(){
        return crypto.decrypt(mUserInfoSharedPreferences.getString(crypto.encrypt(SP_USER_LOCATION_DISTRICT), crypto.encrypt("朝阳区")));
    }

    /**
     * This is the chained form of the same pattern: it opens an editor, puts the plain-key boolean
     * and commits in one statement.
     */
    public void saveNetState(boolean hasNet) {
        mUserInfoSharedPreferences.edit().putBoolean(HAS_NET, hasNet).commit();
    }
    public void saveIsGuide(boolean flag) {
        mUserInfoSharedPreferences.edit().putBoolean(IS_GUIDE, flag).commit();
    }

    /**
     * This returns only the last saved value, false if none was saved. It does not check the
     * network itself.
     */
    public boolean hasNet(){
        return mUserInfoSharedPreferences.getBoolean(HAS_NET, false);
    }
    public boolean isGuide(){
        return mUserInfoSharedPreferences.getBoolean(IS_GUIDE, false);
    }

    /**
     * The version is an unencrypted int that defaults to 0 until saveVersion is called.
     */
    public int getVersion(){
        return mUserInfoSharedPreferences.getInt(SP_VERSION, 0);
    }

    /**
     * This overwrites the stored version with the given code and commits at once, so a later
     * getVersion returns it.
     */
    public void saveVersion(int vesionCode) {
        mUserInfoSharedPreferences.edit().putInt(SP_VERSION, vesionCode).commit();
    }

}
