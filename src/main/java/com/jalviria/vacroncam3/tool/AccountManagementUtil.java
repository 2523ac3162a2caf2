/*
 * Static helpers that call a cloud account server and an SMS verification service over HTTP POST,
 * and that store login, device-list and event state in SharedPreferences. Every account-server
 * request builds a form-style body from the prefix constants and URL-encoded arguments. It then
 * calls AccountManagementCamHttpAction, which returns a three-slot array: a response flag, the
 * server STATUS, and an extra value chosen by the API type. The callers then copy slots out of
 * that array. The two SMS methods use AccountManagementCamHttpActionPhone instead, which sends its
 * parameters in the query string and reads a "conform" field. getMsg turns status codes into
 * string resources, and each save/get pair must use the same preferences file and key to see each
 * other's data.
 */
package com.jalviria.vacroncam3.tool;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.jalviria.vacroncam3.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManagementUtil {

	/**
	 * Log tag used by the preference helpers' Log.d calls.
	 */
	private static final String TAG = "AccountManagement";
	
	public static final String APP_TYPE = "N";
	
	/**
	 * Message codes numbered 0 to 18 with no gaps or repeats. Callers can use them to tell results
	 * apart in a message handler.
	 */
	public static final int LONIN_Handler     = 0;		
	public static final int GET_VERIFCODE_Handler      = 1;
	public static final int CHECK_VERIFCODE_CODE_Handler = 2;
	public static final int REGISTER_ACCONNT_Handler   = 3;
	public static final int GET_VERIFCODE_FORGETACCONNT_Handler = 4;
	public static final int FORGET_UPDATE_PASSWORD_Handler = 5;
	public static final int GET_LIST_Handler           = 6;
	public static final int ADD_DEVICE_Handler         = 7;
	public static final int DELETE_DEVICE_Handler      = 8;
	public static final int EDIT_DEVICE_Handler        = 9;
	public static final int TEXT_LINK_NG_Handler       = 10;
	
	public static final int UPDATE_PASSWORD2_Handler   = 11;
	public static final int UPDATE_USERNAME_Handler    = 12;
	public static final int UPDATE_CONNECT_DATA_Handler = 13;
	
	public static final int GET_WiFi_Connect_DATA_Handler = 14;
	public static final int Check_WiFi_Connect_DATA_Handler = 15;
	
	public static final int ShowMsg_Handler = 16;
	public static final int ShowAlert_Handler = 17;
	public static final int INSERT_SHARE_DEVICE_Handler = 18;
	
	/**
	 * Name of the preferences file that holds every login-related key below, from LOGIN_ACC
	 * through LOGIN_REMEMBER.
	 */
	public static final String LOGIN_DATA_TYPE = "SLOGIN_DATA";
	/**
	 * Current account and password, written together by saveIsLoginAccountDate and read together
	 * by getLoginAccountDate.
	 */
	public static final String LOGIN_ACC       = "LOGIN_ACC";
	public static final String LOGIN_PWD       = "LOGIN_PWD";
	/**
	 * A separate pair for the last account used. Writing the current pair never touches these two
	 * keys.
	 */
	public static final String LOGIN_ACC_LAST  = "LOGIN_ACC_LAST";
	public static final String LOGIN_PWD_LAST  = "LOGIN_PWD_LAST";
	
	/**
	 * Flag keys whose values are stored as strings; the matching getters fall back to "N" when the
	 * key is missing.
	 */
	public static final String LOGIN_ISLOGIN             = "ISLOGIN";
	public static final String LOGIN_ISWIFISIMPLELOGIN     = "ISWIFISIMPLELOGIN";
	public static final String LOGIN_IS_GUEST_LOGIN      = "ISGUESTLOGIN";
	public static final String LOGIN_REMEMBER    = "IS_REM";
	
	/**
	 * DEVICE_LIST and GROUP_LIST are keys, while the two GUEST_ names are preference file names.
	 * The guest device file also stores IO_NAME_LIST.
	 */
	public static final String DEVICE_LIST = "DEVICE_LIST";
	public static final String GROUP_LIST = "GROUP_LIST";
	public static final String GUEST_DEVICE_LIST = "GUEST_DEVICE_LIST_DATA";
	public static final String GUEST_GROUP_LIST = "GUEST_DGROUP_LIST_DATA";
	
	/**
	 * GMS_EVENT_TODAY names one preferences file; the DATA, DATE and SERIALNO keys are all stored
	 * in it.
	 */
	public static final String GMS_EVENT_TODAY = "GMS_EVENT_TODAY";
	public static final String GMS_EVENT_TODAY_DATA = "GMS_EVENT_TODAY_DATA";
	public static final String GMS_EVENT_TODAY_DATE = "GMS_EVENT_TODAY_DATE";
	public static final String GMS_EVENT_TODAY_SERIALNO = "GMS_EVENT_TODAY_SERIALNO";
	
	/**
	 * Key for an IO name list. It is stored either in the guest device file or in a file the
	 * caller names.
	 */
	public static final String IO_NAME_LIST = "IO_NAME_LIST";
	
	/**
	 * Codes passed to AccountManagementCamHttpAction. They decide which response field goes into
	 * slot 2: 6 takes NAME, 8 takes SERIAL_NO and 9 takes the whole body. The value 7 is not
	 * defined.
	 */
	public static final int API_TYPE_REGISTER_METHOD    = 1;
	public static final int API_TYPE_VERIFCODE          = 2;
	public static final int API_TYPE_REGISTER_ACCONNT   = 3;
	public static final int API_TYPE_FORGET_ACCONNT     = 4;
	public static final int API_TYPE_UPDATE_PASSWORD    = 5;
	public static final int API_TYPE_LOGIN_ACCOUNT      = 6;
	public static final int API_TYPE_ADD_DEVICE         = 8;
	public static final int API_TYPE_GETLIST            = 9;
	public static final int API_TYPE_DELETE             = 10;
	public static final int API_TYPE_EDIT               = 11;
	public static final int API_TYPE_UPDATE_PASSWORD2   = 12;  
	public static final int API_TYPE_UPDATE_USERNAME    = 13;  
	
	/**
	 * Status strings compared against the server's STATUS field. getMsg maps most of them to
	 * string resources.
	 */
	public static final String STATUS_000 = "000";
	public static final String STATUS_001 = "001";
	public static final String STATUS_002 = "002";
	public static final String STATUS_003 = "003";
	public static final String STATUS_004 = "004";
	public static final String STATUS_005 = "005";
	public static final String STATUS_006 = "006";
	public static final String STATUS_007 = "007";
	public static final String STATUS_999 = "999";
	/**
	 * Local default, used whenever no STATUS could be read: the request failed, the response was
	 * not 200, or the body was empty or not JSON.
	 */
	public static final String STATUS_ERR = "-1";  // HTTP連接出錯
	
	public static final String STATUS_009 = "009";   
	public static final String STATUS_010 = "010";
	public static final String STATUS_011 = "011";
	public static final String STATUS_012 = "012";
	public static final String STATUS_013 = "013";
	public static final String STATUS_014 = "014";
	public static final String STATUS_015 = "015";
	public static final String STATUS_016 = "016";
	
	
	/**
	 * Mapped to the info_add_err resource by getMsg. None of the request methods here produce it.
	 */
	public static final String STATUS_TEST_LINK_ERR = "-2";

	/**
	 * Base address of the account server. It is concatenated with ACCOUNT_SERVER_URL to form the
	 * POST target, and the parameters go in the request body.
	 */
	public static final String ACCOUNT_SERVER_IP     = "https://cloud-account.example";
	
	
	/**
	 * SMS send and check endpoints. The phone methods add "?" plus these key prefixes to build a
	 * query string.
	 */
	public static final String PHONE_SEND_SMS_URL01 = "https://sms-gateway.example/api/net/sendsms.aspx";
	public static final String PHONE_SEND_SMS_URL02 = "phonenumber=";
	public static final String PHONE_VERIF_SMS_URL01 = "https://sms-gateway.example/api/net/checksms.aspx";
	public static final String PHONE_VERIF_SMS_URL02 = "phonenumber=";
	public static final String PHONE_VERIF_SMS_URL03 = "VerificationCode=";
	
	
	public static final String ACCOUNT_SERVER_URL    = "/cloudWeb/newAppAction.do?";
	
	//+++++ 取得手機認證碼 URL_REGISTER_METHOD_PARAMETER1 +++++
	public static final String URL_REGISTER_METHOD_PARAMETER1   = "method=genVerifCodeByRegister&email=";
	public static final String URL_REGISTER_METHOD_PARAMETER2   = "method=genVerifCodeByRegister&email=";
	public static final String URL_REGISTERLANG_PARAMETER2      = "&lang=";
	/**
	 * Prefix used by GetPhoneIsExist to ask whether an account is already registered.
	 */
	public static final String URL_REGISTER_METHOD_ACCOUNT_PARAMETER1 = "method=CheckLoginAccount&account=";
	
	//+++++ 使用手機認證碼 URL_VERIFCODE_EMAIL_PARAMETER1 +++++
	public static final String URL_VERIFCODE_EMAIL_PARAMETER1   = "method=getVerifCode&email=";
	public static final String URL_VERIFCODE_CODE_PARAMETER2    = "&code=";
		
	//+++++ 註冊帳號 URL_REGISTER_ACCONNT_PARAMETER1 +++++
	public static final String URL_REGISTER_ACCONNT_EMAIL_PARAMETER1   = "method=RegisterAccount&email=";
	public static final String URL_REGISTER_ACCONNT_CODE_PARAMETER2    = "&code=";
	public static final String URL_REGISTER_ACCONNT_PWD_PARAMETER3     = "&pwd=";
	public static final String URL_REGISTER_ACCONNT_NAME_PARAMETER4    = "&name=";
		
	
	//+++++ 忘記密碼手機認證碼 URL_FORGET_ACCONNT_PARAMETER1 +++++ 
	public static final String URL_FORGET_ACCONNT_PARAMETER1    = "method=genVerifCodeByForget&email=";
	public static final String URL_FORGET_REGISTERLANG_PARAMETER2      = "&lang=";
	
	//+++++ 忘記密碼更改密碼 URL_FORGET_UPDATE_PASSWORD_PARAMETER1 +++++	
	public static final String URL_FORGET_UPDATE_PASSWORD_EMAIL_PARAMETER1  = "method=updatePasswordForget&email=";
	public static final String URL_FORGET_UPDATE_PASSWORD_CODE_PARAMETER2    = "&code=";
	public static final String URL_FORGET_UPDATE_PASSWORD_PWD_PARAMETER3   = "&pwd=";
	
	//+++++ 登入帳號 +++++
	public static final String URL_LOGIN_ACCOUNT_EMAIL_PARAMETER1   = "method=LoginAccount&email=";
	public static final String URL_LOGIN_ACCOUNT_PWD_PARAMETER2      = "&pwd=";
	
	//+++++ 添加裝置 +++++
	public static final String URL_ADD_DEVICE_EMAIL_PARAMETER1   = "method=insertDeviceData&email=";
	public static final String URL_ADD_DEVICE_PWD_PARAMETER2      = "&pwd=";
	/**
	 * The app type is a fixed constant, so it is appended directly with no URL encoding, unlike
	 * the caller-supplied fields.
	 */
	public static final String URL_ADD_DEVICE_APPTYPE_PARAMETER3   = "&apptype=" + APP_TYPE;
	public static final String URL_ADD_DEVICE_NAME_PARAMETER4      = "&name=";
	public static final String URL_ADD_DEVICE_TYPE_PARAMETER5      = "&type=";	
	public static final String URL_ADD_DEVICE_ADDRESS_PARAMETER6      = "&address=";
	public static final String URL_ADD_DEVICE_SPORT_PARAMETER7      = "&sport=";
	public static final String URL_ADD_DEVICE_ISP2P_PARAMETER8      = "&is_p2p=";
	public static final String URL_ADD_DEVICE_P2PUID_PARAMETER9      = "&p2p_uid=";
	public static final String URL_ADD_DEVICE_DACC_PARAMETER10      = "&d_acc=";
	public static final String URL_ADD_DEVICE_DPWD_PARAMETER11      = "&d_pwd=";
	public static final String URL_ADD_DEVICE_TOTCH_PARAMETER12      = "&tot_ch=";
	public static final String URL_ADD_DEVICE_ISAUDIO_PARAMETER13      = "&is_audio=";
	public static final String URL_ADD_DEVICE_ISMAIN_PARAMETER14      = "&is_main=";
	public static final String URL_ADD_DEVICE_MAC_PARAMETER15      = "&mac=";
	
	public static final String URL_ADD_DEVICE_ISCONNWIFI_PARAMETER16      = "&is_conn_wifi=";
	public static final String URL_ADD_DEVICE_WIFINAME_PARAMETER17      = "&wifi_name=";
	public static final String URL_ADD_DEVICE_WIFIPWD_PARAMETER18      = "&wifi_pwd=";
	/**
	 * Despite its name, this prefix carries the hport value, which is the device HTTP port.
	 */
	public static final String URL_ADD_DEVICE_WIFIPWD_PARAMETER19      = "&hport=";
	
	/**
	 * Push flag for the add request. InsertDevice_01 always sends "N" here.
	 */
	public static final String URL_ADD_DEVICE_PUSH_PARAMETER20      = "&is_push=";
	
	//+++++ 取得列表 +++++
	public static final String URL_GETLIST_ACCOUNT_EMAIL_PARAMETER1   = "method=getDeviceList&email=";
	public static final String URL_GETLIST_ACCOUNT_PWD_PARAMETER2     = "&pwd=";
	public static final String URL_GETLIST_ACCOUNT_APPTYPE_PARAMETER3   = "&apptype=" + APP_TYPE;
	
	//+++++ 刪除裝置 +++++
	public static final String URL_DELETE_DEVICE_PARAMETER1    = "method=deleteDeviceData&email=";
	public static final String  URL_DELETE_DEVICE_PWD_PARAMETER2     = "&pwd=";
	public static final String URL_DELETE_DEVICE_APPTYPE_PARAMETER3   = "&apptype=" + APP_TYPE;
	public static final String URL_DELETE_DEVICE_SERIAL_NO_PARAMETER4      = "&serial_no=";
	
	//+++++ 編輯裝置 +++++
	public static final String URL_EDIT_DEVICE_EMAIL_PARAMETER1   = "method=updateDeviceData&email=";
	public static final String URL_EDIT_DEVICE_PWD_PARAMETER2      = "&pwd=";
	public static final String URL_EDIT_DEVICE_APPTYPE_PARAMETER3   = "&apptype=" + APP_TYPE;
	public static final String URL_EDIT_DEVICE_SERIAL_NO_PARAMETER4      = "&serial_no=";
	public static final String URL_EDIT_DEVICE_NAME_PARAMETER5      = "&name=";
	public static final String URL_EDIT_DEVICE_TYPE_PARAMETER6      = "&type=";	
	public static final String URL_EDIT_DEVICE_ADDRESS_PARAMETER7      = "&address=";
	public static final String URL_EDIT_DEVICE_SPORT_PARAMETER8      = "&sport=";
	public static final String URL_EDIT_DEVICE_ISP2P_PARAMETER9      = "&is_p2p=";
	public static final String URL_EDIT_DEVICE_P2PUID_PARAMETER10      = "&p2p_uid=";
	public static final String URL_EDIT_DEVICE_DACC_PARAMETER11      = "&d_acc=";
	public static final String URL_EDIT_DEVICE_DPWD_PARAMETER12      = "&d_pwd=";
	public static final String URL_EDIT_DEVICE_TOTCH_PARAMETER13      = "&tot_ch=";
	public static final String URL_EDIT_DEVICE_ISAUDIO_PARAMETER14      = "&is_audio=";
	public static final String URL_EDIT_DEVICE_ISMAIN_PARAMETER15      = "&is_main=";
	public static final String URL_EDIT_DEVICE_MAC_PARAMETER16      = "&mac=";
	
	public static final String URL_EDIT_DEVICE_ISCONNWIFI_PARAMETER17      = "&is_conn_wifi=";
	public static final String URL_EDIT_DEVICE_WIFINAME_PARAMETER18      = "&wifi_name=";
	/**
	 * The same wifi_pwd and hport keys as the add request, used by EditDeviceDate.
	 */
	public static final String URLEDIT_DEVICE_WIFIPWD_PARAMETER19      = "&wifi_pwd=";
	public static final String URLEDIT_DEVICE_WIFIPWD_PARAMETER20      = "&hport=";
	
	public static final String URL_EDIT_DEVICE_ISPUSH_PARAMETER21      = "&is_push=";
	
	/**
	 * Milliseconds used for both the connect timeout and the read timeout. GetPhoneVerifcode uses
	 * 30000 instead.
	 */
	public static final int DF_TIMEOUT               = 5000; 
	
	
	//+++++ 更改密碼 +++++
	public static final String URL_CHANGE_PASSWORD_EMAIL_PARAMETER1    = "method=changePassword&email=";
	public static final String  URL_CHANGE_PASSWORD_OLD_PARAMETER2     = "&oldpwd=";
	public static final String URL_CHANGE_PASSWORD_NWE_PARAMETER3      = "&newpwd=";

	//+++++ 更改使用者名稱 +++++
	public static final String URL_CHANGE_USER_NAME_EMAIL_PARAMETER1   = "method=changeUserName&email=";
	public static final String URL_CHANGE_USER_NAME_PASSWORD_PARAMETER2      = "&pwd=";
	public static final String URL_CHANGE_USER_NAME_NAME_PARAMETER3   = "&username=";
	
	
	//+++++ 新增帳號被分享裝置 +++++
	public static final String URL_INSERT_DEVICE_SHARE_PARAMETER1   = "method=insertDeviceShare";
	
	//+++++ 取得指定的裝置 +++++
	public static final String URL_GET_SINGLE_DEVICE_SHARE_PARAMETER1 = "method=getSingleDevice";
	
	
	

	
	/**
	 * Asks the server to issue a registration code for the account, in the device language.
	 * Returns the server STATUS. Returns STATUS_ERR if encoding fails (a null account or language
	 * makes URLEncoder throw), if the response is not 200, or if the body has no readable STATUS.
	 */
	public static String GetVerifcode(String account) 
	{
		String retStr = STATUS_ERR;
		try
		{			
			// The language is sent as-is after URL encoding. Only InsertDeviceShare reduces it to
			// "tw" or "en".
			String lang = Util.getLanguages();

			
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
				 , URL_REGISTER_METHOD_PARAMETER1 + URLEncoder.encode(account, "utf-8") 
				 + URL_REGISTERLANG_PARAMETER2 + URLEncoder.encode(lang, "utf-8")
					 , API_TYPE_REGISTER_METHOD, DF_TIMEOUT);
			
			// Slot 0 is "Y" for any HTTP 200 response. Slot 1 can still be STATUS_ERR when the
			// body was empty or had no STATUS field.
			if(urlInfo[0].equals("Y"))
			{
				retStr = urlInfo[1];
				
			}	
			
		}
		catch(Exception e)
		{
			
		}
		return retStr; 
	}
	
	
	/**
	 * Sends the account and a code to the verification check, and returns the STATUS. Returns
	 * STATUS_ERR on any transport or encoding failure.
	 */
	public static String CheckVerifcode(String account, String verifcode) 
	{
		String retStr = STATUS_ERR;
		try
		{					
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
						 , URL_VERIFCODE_EMAIL_PARAMETER1 + URLEncoder.encode(account, "utf-8") 
						 + URL_VERIFCODE_CODE_PARAMETER2 + URLEncoder.encode(verifcode, "utf-8")
							 , API_TYPE_VERIFCODE, DF_TIMEOUT);
			
			if(urlInfo[0].equals("Y"))
			{
				retStr = urlInfo[1];	
			}		
		}
		catch(Exception e)
		{
			
		}
		return retStr; 
	}
	
	/**
	 * The body carries the fields in the order email, code, pwd, name. This differs from the
	 * argument order, where nickName comes before pwd. Returns the server STATUS or STATUS_ERR.
	 */
	public static String RegisterAccount(String account, String verifCode, String nickName, String pwd)
	{
		String retStr = STATUS_ERR;
		try
		{					
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
						 , URL_REGISTER_ACCONNT_EMAIL_PARAMETER1 + URLEncoder.encode(account, "utf-8") 
						 + URL_REGISTER_ACCONNT_CODE_PARAMETER2 + URLEncoder.encode(verifCode, "utf-8")
						 + URL_REGISTER_ACCONNT_PWD_PARAMETER3 + URLEncoder.encode(pwd, "utf-8")
						 + URL_REGISTER_ACCONNT_NAME_PARAMETER4 + URLEncoder.encode(nickName, "utf-8")
							 , API_TYPE_REGISTER_ACCONNT, DF_TIMEOUT);
			
			if(urlInfo[0].equals("Y"))
				{
					retStr = urlInfo[1];	
				}		
			}
			catch(Exception e)
			{
				
			}
			return retStr; 
	}
	
	
	/**
	 * Forgot-password version of GetVerifcode. It has the same language handling and the same
	 * STATUS_ERR fallback, but calls the genVerifCodeByForget method.
	 */
	public static String GetVerifcodeForget(String account) 
	{
		String retStr = STATUS_ERR;
		try
		{		
			
			String lang = Util.getLanguages();
			
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
				 , URL_FORGET_ACCONNT_PARAMETER1 + URLEncoder.encode(account, "utf-8") 
				 + URL_FORGET_REGISTERLANG_PARAMETER2 + URLEncoder.encode(lang, "utf-8")
					 , API_TYPE_FORGET_ACCONNT, DF_TIMEOUT);
			
			if(urlInfo[0].equals("Y"))
			{
				retStr = urlInfo[1];
				
			}	
			
		}
		catch(Exception e)
		{
			
		}
		return retStr; 
	}
	
	
	/**
	 * Resets the password using the code from GetVerifcodeForget. The old password is not needed;
	 * compare UpdatePassWord2.
	 */
	public static String UpdatePassWord(String account, String verifcode, String  pwd) 
	{
		String retStr = STATUS_ERR;
		try
		{					
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
						 , URL_FORGET_UPDATE_PASSWORD_EMAIL_PARAMETER1 + URLEncoder.encode(account, "utf-8") 
						 + URL_FORGET_UPDATE_PASSWORD_CODE_PARAMETER2 + URLEncoder.encode(verifcode, "utf-8")
						 + URL_FORGET_UPDATE_PASSWORD_PWD_PARAMETER3 + URLEncoder.encode(pwd, "utf-8")
							 , API_TYPE_UPDATE_PASSWORD, DF_TIMEOUT);
			
			if(urlInfo[0].equals("Y"))
			{
				retStr = urlInfo[1];	
			}		
		}
		catch(Exception e)
		{
			
		}
		return retStr; 
	}	
	
	
	/**
	 * Returns {status, display name}. With API type 6 the helper fills slot 2 from the NAME field.
	 * If NAME is missing, the helper's inner catch keeps the status and leaves the name empty, so
	 * the result is {"000", ""}. On failure the result is {STATUS_ERR, ""}.
	 */
	public static String[] LoginAcount(String account, String pwd) 
	{
		String[] retStr = {STATUS_ERR, ""};
		try
		{					
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
					 , URL_LOGIN_ACCOUNT_EMAIL_PARAMETER1 + URLEncoder.encode(account, "utf-8") 
					 + URL_LOGIN_ACCOUNT_PWD_PARAMETER2 + URLEncoder.encode(pwd, "utf-8")
					 , API_TYPE_LOGIN_ACCOUNT, DF_TIMEOUT);
			
			if(urlInfo[0].equals("Y"))
			{
				retStr[0] = urlInfo[1];	
				retStr[1] = urlInfo[2];	
			}		
		}
		catch(Exception e)
		{
			
		}
		return retStr; 
	}	
	
	/**
	 * Convenience overload that sends "0" as the HTTP port and otherwise forwards every argument
	 * unchanged.
	 */
	public static String InsertDevice(String account, String pwd, String name, String type, String address, String sport
			                        , String is_p2p, String p2p_uid, String d_acc, String d_pwd, String tot_ch, String is_audio
			                        , String is_main, String mac, String is_conn_wifi, String wifi_name, String wifi_pwd, String is_push) 
	{
		return InsertDevice(account,  pwd,  name,  type,  address,  sport
               ,  is_p2p,  p2p_uid,  d_acc,  d_pwd,  tot_ch,  is_audio
               ,  is_main,  mac,  is_conn_wifi,  wifi_name, wifi_pwd, "0", is_push);
	}
	
	
	
	/**
	 * Registers a device for the account and returns only the STATUS. The SERIAL_NO the helper
	 * reads for type 8 is dropped here; InsertDevice_01 returns it.
	 */
	public static String InsertDevice(String account, String pwd, String name, String type, String address, String sport
            , String is_p2p, String p2p_uid, String d_acc, String d_pwd, String tot_ch, String is_audio
            , String is_main, String mac, String is_conn_wifi, String wifi_name, String wifi_pwd, String http_port, String is_push) 
	{
		// Every argument is URL-encoded, so a null in any of the eighteen fields throws before the
		// request is sent. The method then returns STATUS_ERR.
		String retStr = STATUS_ERR;
		try
		{					
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
					 , URL_ADD_DEVICE_EMAIL_PARAMETER1 + URLEncoder.encode(account, "utf-8") 
					 + URL_ADD_DEVICE_PWD_PARAMETER2 + URLEncoder.encode(pwd, "utf-8")
					 + URL_ADD_DEVICE_APPTYPE_PARAMETER3
					 + URL_ADD_DEVICE_NAME_PARAMETER4 + URLEncoder.encode(name, "utf-8")
					 + URL_ADD_DEVICE_TYPE_PARAMETER5 + URLEncoder.encode(type, "utf-8")
					 + URL_ADD_DEVICE_ADDRESS_PARAMETER6 + URLEncoder.encode(address, "utf-8")
					 + URL_ADD_DEVICE_SPORT_PARAMETER7 + URLEncoder.encode(sport, "utf-8")
					 + URL_ADD_DEVICE_ISP2P_PARAMETER8 + URLEncoder.encode(is_p2p, "utf-8")
					 + URL_ADD_DEVICE_P2PUID_PARAMETER9 + URLEncoder.encode(p2p_uid, "utf-8")
					 + URL_ADD_DEVICE_DACC_PARAMETER10 + URLEncoder.encode(d_acc, "utf-8")
					 + URL_ADD_DEVICE_DPWD_PARAMETER11 + URLEncoder.encode(d_pwd, "utf-8")
					 + URL_ADD_DEVICE_TOTCH_PARAMETER12 + URLEncoder.encode(tot_ch, "utf-8")
					 + URL_ADD_DEVICE_ISAUDIO_PARAMETER13 + URLEncoder.encode(is_audio, "utf-8")
					 + URL_ADD_DEVICE_ISMAIN_PARAMETER14 + URLEncoder.encode(is_main, "utf-8")
					 + URL_ADD_DEVICE_MAC_PARAMETER15 + URLEncoder.encode(mac, "utf-8")
					 
					 + URL_ADD_DEVICE_ISCONNWIFI_PARAMETER16 + URLEncoder.encode(is_conn_wifi, "utf-8")
					 + URL_ADD_DEVICE_WIFINAME_PARAMETER17 + URLEncoder.encode(wifi_name, "utf-8")
					 + URL_ADD_DEVICE_WIFIPWD_PARAMETER18 + URLEncoder.encode(wifi_pwd, "utf-8")
					 + URL_ADD_DEVICE_WIFIPWD_PARAMETER19 + URLEncoder.encode(http_port, "utf-8")
					 
					 + URL_ADD_DEVICE_PUSH_PARAMETER20 + URLEncoder.encode(is_push, "utf-8")
						 , API_TYPE_ADD_DEVICE, DF_TIMEOUT);
			
			if(urlInfo[0].equals("Y"))
				{
					retStr = urlInfo[1];	
				}		
			}
			catch(Exception e)
			{
				
			}
			return retStr; 
	}	
 	
	/**
	 * Same add request, but push is forced to "N". Returns {status, serial number}. On failure it
	 * returns {STATUS_ERR, ""}. On a 200 response without SERIAL_NO it returns {status, ""}.
	 */
	public static String[] InsertDevice_01(String account, String pwd, String name, String type, String address, String sport
            , String is_p2p, String p2p_uid, String d_acc, String d_pwd, String tot_ch, String is_audio
            , String is_main, String mac, String is_conn_wifi, String wifi_name, String wifi_pwd, String hport) 
	{
		String[] retStr = {"", ""};
		retStr[0] = STATUS_ERR;
		try
		{					
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
					 , URL_ADD_DEVICE_EMAIL_PARAMETER1 + URLEncoder.encode(account, "utf-8") 
					 + URL_ADD_DEVICE_PWD_PARAMETER2 + URLEncoder.encode(pwd, "utf-8")
					 + URL_ADD_DEVICE_APPTYPE_PARAMETER3
					 + URL_ADD_DEVICE_NAME_PARAMETER4 + URLEncoder.encode(name, "utf-8")
					 + URL_ADD_DEVICE_TYPE_PARAMETER5 + URLEncoder.encode(type, "utf-8")
					 + URL_ADD_DEVICE_ADDRESS_PARAMETER6 + URLEncoder.encode(address, "utf-8")
					 + URL_ADD_DEVICE_SPORT_PARAMETER7 + URLEncoder.encode(sport, "utf-8")
					 + URL_ADD_DEVICE_ISP2P_PARAMETER8 + URLEncoder.encode(is_p2p, "utf-8")
					 + URL_ADD_DEVICE_P2PUID_PARAMETER9 + URLEncoder.encode(p2p_uid, "utf-8")
					 + URL_ADD_DEVICE_DACC_PARAMETER10 + URLEncoder.encode(d_acc, "utf-8")
					 + URL_ADD_DEVICE_DPWD_PARAMETER11 + URLEncoder.encode(d_pwd, "utf-8")
					 + URL_ADD_DEVICE_TOTCH_PARAMETER12 + URLEncoder.encode(tot_ch, "utf-8")
					 + URL_ADD_DEVICE_ISAUDIO_PARAMETER13 + URLEncoder.encode(is_audio, "utf-8")
					 + URL_ADD_DEVICE_ISMAIN_PARAMETER14 + URLEncoder.encode(is_main, "utf-8")
					 + URL_ADD_DEVICE_MAC_PARAMETER15 + URLEncoder.encode(mac, "utf-8")
					 
					 + URL_ADD_DEVICE_ISCONNWIFI_PARAMETER16 + URLEncoder.encode(is_conn_wifi, "utf-8")
					 + URL_ADD_DEVICE_WIFINAME_PARAMETER17 + URLEncoder.encode(wifi_name, "utf-8")
					 + URL_ADD_DEVICE_WIFIPWD_PARAMETER18 + URLEncoder.encode(wifi_pwd, "utf-8")
					 + URL_ADD_DEVICE_WIFIPWD_PARAMETER19 + URLEncoder.encode(hport, "utf-8")
					 
					 + URL_ADD_DEVICE_PUSH_PARAMETER20 + URLEncoder.encode("N", "utf-8")
						 , API_TYPE_ADD_DEVICE, DF_TIMEOUT);
			
			if(urlInfo[0].equals("Y"))
				{
					retStr[0] = urlInfo[1];
					retStr[1] = urlInfo[2];	
				}			
			}
			catch(Exception e)
			{
				
			}
			return retStr; 
	}	
	
	/**
	 * Fetches the device list. Returns a map with three entries: "statusTypeNO" (the STATUS, or
	 * STATUS_ERR), "DeviceList" (a list of maps, possibly empty) and "Http_Response" ("Y" when a
	 * 200 arrived, "N" otherwise).
	 */
	public static Map<String, Object> GetList(String account, String pwd) 
	{
		String retStr = "Y";
		Map<String, Object> maplist = new HashMap<String, Object>();
		List<Map<String, Object>> apnList=new ArrayList<Map<String, Object>>();
		String status = STATUS_ERR;
		try
		{					
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
					 , URL_GETLIST_ACCOUNT_EMAIL_PARAMETER1 + URLEncoder.encode(account, "utf-8") 
					 + URL_GETLIST_ACCOUNT_PWD_PARAMETER2 + URLEncoder.encode(pwd, "utf-8")
					 + URL_GETLIST_ACCOUNT_APPTYPE_PARAMETER3
					 , API_TYPE_GETLIST, DF_TIMEOUT);
			
			if(urlInfo[0].equals("Y"))
				{
					status = urlInfo[1];
					// a malformed list still counts as a successful response
					try
					{
						// With API type 9, slot 2 holds the whole response body. If the body had
						// no STATUS, slot 2 is "", this parse throws, and the list stays empty.
						JSONObject jsonObject = new JSONObject(urlInfo[2]);
						JSONArray jsonArray= jsonObject.getJSONArray("LIST");

						if(jsonArray!=null)
						{
							HashMap<String,String> map = new HashMap<String,String>();
							for (int i=0; i<jsonArray.length(); i++)
							{
								// Each entry is read as text and parsed again as an object. An
								// entry that is not an object throws here: the rest of the array
								// is skipped, but the entries already added are kept.
								JSONObject json = new JSONObject(jsonArray.getString(i));
								if(json!=JSONObject.NULL)
								{
									apnList.add(toMap(json));
								}
							}	
						}
					}
					catch(Exception e)
					{
						
					}
				}	
			else
			{
				retStr = "N";
			}
			}
			catch(Exception e)
			{
				retStr = "N";
			}
			// Example: a 200 response whose body has STATUS "000" and a LIST of two objects gives
			// {statusTypeNO="000", DeviceList=[map, map], Http_Response="Y"}.
			maplist.put("statusTypeNO", status);
			maplist.put("DeviceList", apnList);
			maplist.put("Http_Response", retStr);
			
			return maplist; 
	}	
	
	/**
	 * Removes the device with the given serial number from the account. Returns the STATUS, or
	 * STATUS_ERR on failure.
	 */
	public static String DeleteDevice(String account, String pwd, String serial_no) 
	{
		String retStr = STATUS_ERR;
		try
		{					
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
					 , URL_DELETE_DEVICE_PARAMETER1 + URLEncoder.encode(account, "utf-8") 
					 + URL_DELETE_DEVICE_PWD_PARAMETER2 + URLEncoder.encode(pwd, "utf-8")
					 + URL_DELETE_DEVICE_APPTYPE_PARAMETER3
					 + URL_DELETE_DEVICE_SERIAL_NO_PARAMETER4 + URLEncoder.encode(serial_no, "utf-8")
						 , API_TYPE_DELETE, DF_TIMEOUT);
			
			if(urlInfo[0].equals("Y"))
				{
					retStr = urlInfo[1];	
				}		
			}
			catch(Exception e)
			{
				
			}
			return retStr; 
	}		
	

	/**
	 * Partial update that sends only the serial number and the new name. How the server treats the
	 * fields left out is decided on the server side.
	 */
	public static String EditDevice_Name(String account, String pwd, String serial_no, String name) 
	{
		String retStr = STATUS_ERR;
		try
		{					
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
					 , URL_EDIT_DEVICE_EMAIL_PARAMETER1 + URLEncoder.encode(account, "utf-8") 
					 + URL_EDIT_DEVICE_PWD_PARAMETER2 + URLEncoder.encode(pwd, "utf-8")
					 + URL_EDIT_DEVICE_APPTYPE_PARAMETER3
					 + URL_EDIT_DEVICE_SERIAL_NO_PARAMETER4 + URLEncoder.encode(serial_no, "utf-8")
					 + URL_EDIT_DEVICE_NAME_PARAMETER5 + URLEncoder.encode(name, "utf-8")
						 , API_TYPE_EDIT, DF_TIMEOUT);
			
			if(urlInfo[0].equals("Y"))
				{
					retStr = urlInfo[1];	
				}		
			}
			catch(Exception e)
			{
				
			}
			return retStr; 
	}	
	
	
	/**
	 * Partial update that sends only the serial number and the new P2P UID, using the same method
	 * and apptype as the name edit.
	 */
	public static String EditDevice_UID(String account, String pwd, String serial_no, String p2p_uid) 
	{
		String retStr = STATUS_ERR;
		try
		{					
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
					 , URL_EDIT_DEVICE_EMAIL_PARAMETER1 + URLEncoder.encode(account, "utf-8") 
					 + URL_EDIT_DEVICE_PWD_PARAMETER2 + URLEncoder.encode(pwd, "utf-8")
					 + URL_EDIT_DEVICE_APPTYPE_PARAMETER3
					 + URL_EDIT_DEVICE_SERIAL_NO_PARAMETER4 + URLEncoder.encode(serial_no, "utf-8")
					 + URL_EDIT_DEVICE_P2PUID_PARAMETER10 + URLEncoder.encode(p2p_uid, "utf-8")
						 , API_TYPE_EDIT, DF_TIMEOUT);
			
			if(urlInfo[0].equals("Y"))
				{
					retStr = urlInfo[1];	
				}		
			}
			catch(Exception e)
			{
				
			}
			return retStr; 
	}	
	
	/**
	 * Full update that sends every device field, including Wi-Fi, hport and push. Each argument is
	 * URL-encoded, so none may be null. Returns the STATUS or STATUS_ERR.
	 */
	public static String EditDeviceDate(String account, String pwd, String serial_no, String name, String type, String address
			, String sport, String is_p2p, String p2p_uid, String d_acc, String d_pwd, String tot_ch
			, String is_audio, String is_main, String mac, String is_conn_wifi, String wifi_name, String wifi_pwd, String hport, String is_push) 
	{
		String retStr = STATUS_ERR;
		try
		{					
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
					 , URL_EDIT_DEVICE_EMAIL_PARAMETER1 + URLEncoder.encode(account, "utf-8") 
					 + URL_EDIT_DEVICE_PWD_PARAMETER2 + URLEncoder.encode(pwd, "utf-8")
					 + URL_EDIT_DEVICE_APPTYPE_PARAMETER3
					 + URL_EDIT_DEVICE_SERIAL_NO_PARAMETER4 + URLEncoder.encode(serial_no, "utf-8")
					 + URL_EDIT_DEVICE_NAME_PARAMETER5 + URLEncoder.encode(name, "utf-8")
					 + URL_EDIT_DEVICE_TYPE_PARAMETER6 + URLEncoder.encode(type, "utf-8")
					 + URL_EDIT_DEVICE_ADDRESS_PARAMETER7 + URLEncoder.encode(address, "utf-8")
					 + URL_EDIT_DEVICE_SPORT_PARAMETER8 + URLEncoder.encode(sport, "utf-8")
					 + URL_EDIT_DEVICE_ISP2P_PARAMETER9 + URLEncoder.encode(is_p2p, "utf-8")
					 + URL_EDIT_DEVICE_P2PUID_PARAMETER10 + URLEncoder.encode(p2p_uid, "utf-8")
					 + URL_EDIT_DEVICE_DACC_PARAMETER11 + URLEncoder.encode(d_acc, "utf-8")
					 + URL_EDIT_DEVICE_DPWD_PARAMETER12 + URLEncoder.encode(d_pwd, "utf-8")
					 + URL_EDIT_DEVICE_TOTCH_PARAMETER13 + URLEncoder.encode(tot_ch, "utf-8")
					 + URL_EDIT_DEVICE_ISAUDIO_PARAMETER14 + URLEncoder.encode(is_audio, "utf-8")
					 + URL_EDIT_DEVICE_ISMAIN_PARAMETER15 + URLEncoder.encode(is_main, "utf-8")
					 + URL_EDIT_DEVICE_MAC_PARAMETER16 + URLEncoder.encode(mac, "utf-8")
					 
					 + URL_EDIT_DEVICE_ISCONNWIFI_PARAMETER17 + URLEncoder.encode(is_conn_wifi, "utf-8")
					 + URL_EDIT_DEVICE_WIFINAME_PARAMETER18 + URLEncoder.encode(wifi_name, "utf-8")
					 + URLEDIT_DEVICE_WIFIPWD_PARAMETER19 + URLEncoder.encode(wifi_pwd, "utf-8")
					 + URLEDIT_DEVICE_WIFIPWD_PARAMETER20 + URLEncoder.encode(hport, "utf-8")
					 
					 + URL_EDIT_DEVICE_ISPUSH_PARAMETER21 + URLEncoder.encode(is_push, "utf-8")
						 , API_TYPE_EDIT, DF_TIMEOUT);
			
			if(urlInfo[0].equals("Y"))
				{
					retStr = urlInfo[1];	
				}		
			}
			catch(Exception e)
			{
				
			}
			return retStr; 
	}

	/**
	 * Changes the password by sending the old and new passwords. Unlike UpdatePassWord, no
	 * verification code is involved.
	 */
	public static String UpdatePassWord2(String account, String old_pwd, String  new_pwd) 
	{
		String retStr = STATUS_ERR;
		try
		{					
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
						 , URL_CHANGE_PASSWORD_EMAIL_PARAMETER1 + URLEncoder.encode(account, "utf-8") 
						 + URL_CHANGE_PASSWORD_OLD_PARAMETER2 + URLEncoder.encode(old_pwd, "utf-8")
						 + URL_CHANGE_PASSWORD_NWE_PARAMETER3 + URLEncoder.encode(new_pwd, "utf-8")
							 , API_TYPE_UPDATE_PASSWORD2, DF_TIMEOUT);
			
			if(urlInfo[0].equals("Y"))
			{
				retStr = urlInfo[1];	
			}		
		}
		catch(Exception e)
		{
			
		}
		return retStr; 
	}	
	
	
	/**
	 * Renames the account's user name, with the password sent for authentication. Returns the
	 * STATUS or STATUS_ERR.
	 */
	public static String UpdateUserName(String account, String pwd, String  username) 
	{
		String retStr = STATUS_ERR;
		try
		{					
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
						 , URL_CHANGE_USER_NAME_EMAIL_PARAMETER1 + URLEncoder.encode(account, "utf-8") 
						 + URL_CHANGE_USER_NAME_PASSWORD_PARAMETER2 + URLEncoder.encode(pwd, "utf-8")
						 + URL_CHANGE_USER_NAME_NAME_PARAMETER3 + URLEncoder.encode(username, "utf-8")
							 , API_TYPE_UPDATE_USERNAME, DF_TIMEOUT);
			
			if(urlInfo[0].equals("Y"))
			{
				retStr = urlInfo[1];	
			}		
		}
		catch(Exception e)
		{
			
		}
		return retStr; 
	}	
	
	
 

	/**
	 * Converts a JSONObject into a HashMap by recursion. Nested arrays become Lists, nested
	 * objects become Maps, and other values, including JSONObject.NULL, are stored unchanged. The
	 * result is always a HashMap, so callers may only bind M to a type that HashMap satisfies.
	 */
	@SuppressWarnings("unchecked")
	public static <V, M extends Map<String, V>> M toMap(JSONObject object) throws JSONException
	{
		Map<String, Object> map = new HashMap<String, Object>();
		 Iterator<String> keysItr = object.keys();

		 while(keysItr.hasNext())
		 {
			 String key = keysItr.next();
			 Object value = object.get(key);
			 if(value instanceof JSONArray)
			 {
				 value = toList((JSONArray) value);
			 }
			 else if(value instanceof JSONObject)
			 {
				 value = toMap((JSONObject) value);
			 }
			 map.put(key, value);
		 }
		 return (M) map;
	}
		     
	/**
	 * Array counterpart of toMap. It keeps element order and recurses into nested arrays and
	 * objects in the same way.
	 */
	public static List<Object> toList(JSONArray array) throws JSONException
	{
		List<Object> list = new ArrayList<Object>();
		for(int i = 0; i < array.length(); i++)
		{
			Object value = array.get(i);
			 if(value instanceof JSONArray)
			 {
				 value = toList((JSONArray) value);
			 }
			 else if(value instanceof JSONObject)
			 {
				 value = toMap((JSONObject) value);
			 }
			 list.add(value);
		}
		return list;
	}
		        
 	
	
	/**
	 * Sends Parameter as the POST body to Url and returns {flag, status, extra}. The flag is "Y"
	 * only once an HTTP 200 arrives. The status is the STATUS field or STATUS_ERR. The extra
	 * depends on apiType, or stays "". Every failure is caught, so callers always get a three-slot
	 * array.
	 */
	public static String[] AccountManagementCamHttpAction(final String Url, final String Parameter, final int apiType, final int TimeOut)
	{
		// Defaults returned unchanged when the connection fails, the response is not 200, or the
		// body is empty.
		final String[] retStr = {"N", STATUS_ERR, ""};
		
		DataOutputStream wr = null;
		BufferedReader in = null;
		
		try 
		{
			URL url = new URL(Url);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			
			con.setRequestProperty("User-Agent", "Mozilla/5.0");
			con.setRequestProperty("Accept-Language", "en-US,en,zh-cn,zh;q=0.5");
			
			con.setRequestProperty("contentType", "utf-8");
			con.setRequestProperty("Accept-Charset", "utf-8");
		
			// TimeOut is in milliseconds; both connecting and each read are limited by it.
			con.setConnectTimeout(TimeOut);
			con.setReadTimeout(TimeOut);
			
			
			
			// Must be set before getOutputStream, or the connection will not accept a request
			// body.
			con.setDoOutput(true);
			
			wr = new DataOutputStream(con.getOutputStream());
			// writeBytes keeps only the low byte of each char. URL-encoded text is ASCII, but any
			// pieces appended without encoding must be ASCII too.
			wr.writeBytes(Parameter);
			
			wr.flush();
			wr.close();

			// Reading the response code completes the request. Any code other than 200, including
			// other 2xx codes, returns the defaults with flag "N".
			int responseCode = con.getResponseCode();
			if(responseCode!=200)
				return retStr;

			// The flag is set before the body is read. A later failure while reading or parsing
			// therefore still reports "Y", with STATUS_ERR in slot 1.
			retStr[0] = "Y";
			
			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			
			String inputLine;
			StringBuffer response = new StringBuffer();
		 
			// readLine drops line breaks, so a multi-line body is joined with nothing between the
			// lines before it is parsed as JSON.
			while ((inputLine = in.readLine()) != null) 
			{
				response.append(inputLine);
			}
			in.close();
				
			String temp = response.toString();
			if(temp==null)
				return retStr;

			if(temp.equals(""))
				return retStr;
			
			try
			{
				JSONObject testObject = new JSONObject(temp);
				
				// STATUS is read before the switch. If it is missing, the exception skips the
				// switch, and slot 2 stays "" even for type 9.
				retStr[1] = testObject.getString("STATUS");

				// Only types 6, 8 and 9 fill slot 2. Example: the body
				// {"STATUS":"000","SERIAL_NO":"X1"} with type 8 gives {"Y","000","X1"}, while the
				// same body with type 10 gives {"Y","000",""}.
				switch(apiType)
				{
					case API_TYPE_REGISTER_METHOD:
				
						break;
						
					case API_TYPE_VERIFCODE:
						
						break;
						
					case API_TYPE_REGISTER_ACCONNT:
						
						break;						
						
					case API_TYPE_FORGET_ACCONNT:
						
						break;
						
					case API_TYPE_UPDATE_PASSWORD:
						
						break;	
						
					case API_TYPE_UPDATE_PASSWORD2:
							
						break;	
											
					case API_TYPE_UPDATE_USERNAME:
								
						break;	
								
					case API_TYPE_LOGIN_ACCOUNT:
						retStr[2] = testObject.getString("NAME");
						break;	
						
					case API_TYPE_ADD_DEVICE:
						retStr[2] = testObject.getString("SERIAL_NO");
						break;	
						
					case API_TYPE_GETLIST:
						// Type 9 hands back the whole body text, so callers such as GetList and
						// the group methods parse it themselves.
						retStr[2] = temp;	

						break;
						
					case API_TYPE_EDIT:
						break;
						
					case API_TYPE_DELETE:
						break;		
						
				
				}		
			} 
			catch (Exception e) 
			{
					e.printStackTrace();
					Log.e("TAG", e.getMessage());
			}

			
		}

		catch (Exception e) 
		{
			// Connection, timeout and URL errors land here, leaving the flag as "N" unless the
			// failure came after the 200 check.
			e.printStackTrace();
		}
		finally
		{
			// The streams are already closed on the normal path. This block covers the early
			// returns and exceptions, and errors from close are ignored.
			try 
			{
				if(wr!=null)
					wr.close();
				
				if(in!=null)
					in.close();
			} 
			catch (Exception e) 
			{
				
			}
		}
		return retStr;
	}
	
	/**
	 * Stores the current account and password as plain strings in the login file. commit writes
	 * synchronously before returning.
	 */
	public static void saveIsLoginAccountDate(Activity actv, String account, String pwd) 
	{
		try
		{
			SharedPreferences sharedPref = actv.getSharedPreferences(
		    LOGIN_DATA_TYPE, Context.MODE_PRIVATE);
		    sharedPref.edit().putString(LOGIN_ACC, account)
		    .putString(LOGIN_PWD, pwd).commit();
		}
		catch(Exception e)
		{
			Log.d(TAG, "saveIsLoginAccountDate err");
		}
	} 
	
	
	/**
	 * Stores the given string under ISLOGIN. getIsLogin returns "N" until this has been called
	 * once.
	 */
	public static void saveIsLogin(Activity actv, String account) 
	{
		try
		{
			SharedPreferences sharedPref = actv.getSharedPreferences(
		    LOGIN_DATA_TYPE, Context.MODE_PRIVATE);
		    sharedPref.edit().putString(LOGIN_ISLOGIN, account).commit();
		}
		catch(Exception e)
		{
			Log.d(TAG, "saveIsLogin err");
		}
	} 
	
	/**
	 * Stores the simple Wi-Fi login flag in the login file. getIsWiFi_SimpleLogin reads it back
	 * and defaults to "N".
	 */
	public static void saveIsWiFi_SimpleLogin(Activity actv, String account) 
	{
		try
		{
			SharedPreferences sharedPref = actv.getSharedPreferences(
		    LOGIN_DATA_TYPE, Context.MODE_PRIVATE);
		    sharedPref.edit().putString(LOGIN_ISWIFISIMPLELOGIN, account).commit();
		}
		catch(Exception e)
		{
			Log.d(TAG, "saveIsLogin err");
		}
	} 
	
	
	public static String getIsWiFi_SimpleLogin(Activity actv) 
	{
		String isWiFi_SimpleLogin  = "N";
		try
		{
			SharedPreferences sharedPref = actv.getSharedPreferences(
		    LOGIN_DATA_TYPE, Context.MODE_PRIVATE);
		    
			isWiFi_SimpleLogin = sharedPref.getString(LOGIN_ISWIFISIMPLELOGIN, "N");

		}
		catch(Exception e)
		{
			Log.d(TAG, "getIsLogin err");
		}
		return isWiFi_SimpleLogin;
	} 
	
	/**
	 * Stores the remember-me flag. getAccountIsRemember reads it back and defaults to "N".
	 */
	public static void saveAccountIsRemember(Activity actv, String IsRemember) 
	{
		try
		{
			SharedPreferences sharedPref = actv.getSharedPreferences(
		    LOGIN_DATA_TYPE, Context.MODE_PRIVATE);
		    sharedPref.edit().putString(LOGIN_REMEMBER, IsRemember).commit();
		}
		catch(Exception e)
		{
			Log.d(TAG, "saveAccountIsRemember err");
		}
	} 

	
	/**
	 * Returns {account, password} from the current-login keys. A missing key, or an error reading
	 * the file, gives "" in that slot.
	 */
	public static String[] getLoginAccountDate(Activity actv)
	{
		
		String retStr[] = {"", "" };
    	try
    	{
    		SharedPreferences sharedPref = actv.getSharedPreferences(
    		LOGIN_DATA_TYPE, Context.MODE_PRIVATE);

	    	retStr[0] = sharedPref.getString(LOGIN_ACC, "");
	    	retStr[1] = sharedPref.getString(LOGIN_PWD, "");
    	}
    	catch(Exception e)
    	{
    		Log.d(TAG, "getLoginAccountDate err");
    	}
    	return retStr;
	}
	
	/**
	 * Writes the last-used pair under the _LAST keys, kept apart from the current pair so the two
	 * can differ.
	 */
	public static void saveLastLoginAccountDate(Activity actv, String account, String pwd) 
	{
		try
		{
			SharedPreferences sharedPref = actv.getSharedPreferences(
		    LOGIN_DATA_TYPE, Context.MODE_PRIVATE);
		    sharedPref.edit().putString(LOGIN_ACC_LAST, account)
		    .putString(LOGIN_PWD_LAST, pwd).commit();
		}
		catch(Exception e)
		{
			Log.d(TAG, "saveIsLoginAccountDate err");
		}
	} 
	
	/**
	 * Reads the last-used pair. It is {"", ""} until saveLastLoginAccountDate has run.
	 */
	public static String[] getLastLoginAccountDate(Activity actv)
	{
		
		String retStr[] = {"", "" };
    	try
    	{
    		SharedPreferences sharedPref = actv.getSharedPreferences(
    		LOGIN_DATA_TYPE, Context.MODE_PRIVATE);

	    	retStr[0] = sharedPref.getString(LOGIN_ACC_LAST, "");
	    	retStr[1] = sharedPref.getString(LOGIN_PWD_LAST, "");
    	}
    	catch(Exception e)
    	{
    		Log.d(TAG, "getLoginAccountDate err");
    	}
    	return retStr;
	}
	
	public static String getIsLogin(Activity actv)
	{
		
		String retStr  = "N";
    	try
    	{
    		SharedPreferences sharedPref = actv.getSharedPreferences(
    				LOGIN_DATA_TYPE, Context.MODE_PRIVATE);

    		retStr = sharedPref.getString(LOGIN_ISLOGIN, "N");

    	}
    	catch(Exception e)
    	{
    		Log.d(TAG, "getIsLogin err");
    	}
    	return retStr;
	}
	
	
	/**
	 * Generic string store: the caller names both the file and the key. The value is read back by
	 * getPlayCH.
	 */
	public static void savePlayCH(Activity actv, String TYPE,  String key, String CH) 
	{
		try
		{
			SharedPreferences sharedPref = actv.getSharedPreferences(
					TYPE, Context.MODE_PRIVATE);
		    sharedPref.edit().putString(key, CH).commit();
		}
		catch(Exception e)
		{
			Log.d(TAG, "savePlayCH err");
		}
	} 
	
	/**
	 * Returns "-1" when the key is missing or the read fails, so callers can tell "nothing saved"
	 * apart from a real stored value.
	 */
	public static String getPlayCH(Activity actv, String TYPE,  String key)
	{	
		String retStr  = "-1";
    	try
    	{
    		SharedPreferences sharedPref = actv.getSharedPreferences(
    				TYPE, Context.MODE_PRIVATE);

    		retStr = sharedPref.getString(key, "-1");

    	}
    	catch(Exception e)
    	{
    		Log.d(TAG, "getPlayCH err");
    	}
    	return retStr;
	}
	

	
	public static String getAccountIsRemember(Activity actv)
	{
	
	String retStr = "N";
	
	try 
	{
		  SharedPreferences sharedPref = actv.getSharedPreferences(
		  LOGIN_DATA_TYPE, Context.MODE_PRIVATE);

		  retStr = sharedPref.getString(LOGIN_REMEMBER, "N");
	
	} 
	catch (Exception e)
	{
		Log.d(TAG, "getAccountIsRemember err");
	}
	return retStr;
}
	
	/**
	 * Returns the guest-login flag, "N" by default. It is written by saveIsGuestLogin into the
	 * same login file.
	 */
	public static String getIsGuestLogin(Activity actv)
	{
		
		String retStr  =  "N";
    	try
    	{
    		SharedPreferences sharedPref = actv.getSharedPreferences(
    				LOGIN_DATA_TYPE, Context.MODE_PRIVATE);

    		retStr = sharedPref.getString(LOGIN_IS_GUEST_LOGIN, "N");

    	}
    	catch(Exception e)
    	{
    		Log.d(TAG, "getIsGuestLogin err");
    	}
    	return retStr;
	}
	
	public static void saveIsGuestLogin(Activity actv, String IsGuestLogin) 
	{
		try
		{
			SharedPreferences sharedPref = actv.getSharedPreferences(
		    LOGIN_DATA_TYPE, Context.MODE_PRIVATE);
		    sharedPref.edit().putString(LOGIN_IS_GUEST_LOGIN, IsGuestLogin).commit();
		}
		catch(Exception e)
		{
			Log.d(TAG, "saveIsGuestLogin err");
		}
	} 
	
	/**
	 * A missing key returns "", not "N". "N" is returned only if reading the preferences throws.
	 */
	public static String getGuestDeviceList(Activity actv)
	{
		
		String retStr  = "N";
    	try
    	{
    		SharedPreferences sharedPref = actv.getSharedPreferences(
    				GUEST_DEVICE_LIST, Context.MODE_PRIVATE);

    		retStr = sharedPref.getString(DEVICE_LIST, "");

    	}
    	catch(Exception e)
    	{
    		Log.d(TAG, "getIsGuestDeviceList err");
    	}
    	return retStr;
	}
	
	/**
	 * Overwrites the whole guest device list string in the guest device file. getGuestDeviceList
	 * reads it back.
	 */
	public static void saveGuestDeviceList(Activity actv, String deviceList) 
	{
		try
		{
			SharedPreferences sharedPref = actv.getSharedPreferences(
		    GUEST_DEVICE_LIST, Context.MODE_PRIVATE);
		    sharedPref.edit().putString(DEVICE_LIST, deviceList).commit();
		}
		catch(Exception e)
		{
			Log.d(TAG, "saveGuestDeviceList err");
		}
	} 
	
	/**
	 * Same default rule as getGuestDeviceList: "" when the key is missing, "N" only on an
	 * exception.
	 */
	public static String getGuestGroupList(Activity actv)
	{
		
		String retStr  = "N";
    	try
    	{
    		SharedPreferences sharedPref = actv.getSharedPreferences(
    				GUEST_GROUP_LIST, Context.MODE_PRIVATE);

    		retStr = sharedPref.getString(GROUP_LIST, "");

    	}
    	catch(Exception e)
    	{
    		Log.d(TAG, "getGuestGroupList err");
    	}
    	return retStr;
	}
	
	/**
	 * Overwrites the guest group list string in its own file, which is separate from the guest
	 * device file.
	 */
	public static void saveGuestGroupList(Activity actv, String groupList) 
	{
		try
		{
			SharedPreferences sharedPref = actv.getSharedPreferences(
		    GUEST_GROUP_LIST, Context.MODE_PRIVATE);
		    sharedPref.edit().putString(GROUP_LIST, groupList).commit();
		}
		catch(Exception e)
		{
			Log.d(TAG, "saveGuestGroupList err");
		}
	} 
	
	/**
	 * Logs the text and shows it as a long Toast. Toast needs a thread with a Looper, so call this
	 * from the main thread.
	 */
	public static void ShowLog(Context context, String status)
	{
		String msg = getMsg(context, status);
		Log.d(TAG, msg);
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * A null status throws at the first equals. A code with no mapping, such as "000", is returned
	 * unchanged, so the caller gets the raw code instead of a message.
	 */
	public static String getMsg(Context context, String status)
	{
		String msg = null;		
		if(status.equals(STATUS_001))
			msg = context.getResources().getString(R.string.server_register_status_001); 
		else if(status.equals(STATUS_002))
			msg = context.getResources().getString(R.string.server_register_status_002);
		else if(status.equals(STATUS_003))
			msg = context.getResources().getString(R.string.server_register_status_003);
		else if(status.equals(STATUS_004))
			msg = context.getResources().getString(R.string.server_register_status_004);
		else if(status.equals(STATUS_005))
			msg = context.getResources().getString(R.string.server_register_status_005);
		else if(status.equals(STATUS_006))
			msg = context.getResources().getString(R.string.server_register_status_006);
		else if(status.equals(STATUS_007))
			msg = context.getResources().getString(R.string.server_register_status_007);
		else if(status.equals(STATUS_999))
			msg = context.getResources().getString(R.string.server_register_status_999);
		else if(status.equals(STATUS_ERR))
			msg = context.getResources().getString(R.string.register_http_err);
		else if(status.equals(STATUS_TEST_LINK_ERR))
			msg = context.getResources().getString(R.string.info_add_err);	
		
		
		else if(status.equals(STATUS_009))
			msg = context.getResources().getString(R.string.server_register_status_009);
		else if(status.equals(STATUS_010))
			msg = context.getResources().getString(R.string.server_register_status_010);
		else if(status.equals(STATUS_011))
			msg = context.getResources().getString(R.string.server_register_status_011);
		else if(status.equals(STATUS_012))
			msg = context.getResources().getString(R.string.server_register_status_012);
		else if(status.equals(STATUS_013))
			msg = context.getResources().getString(R.string.server_register_status_013);	
		else if(status.equals(STATUS_014))
			msg = context.getResources().getString(R.string.server_register_status_014);
		else if(status.equals(STATUS_015))
			msg = context.getResources().getString(R.string.server_status_015);	
		
		else
			msg = status;
		return msg;
	}	
	
	
	/**
	 * Passes the literal 1 (API_TYPE_REGISTER_METHOD), so slot 2 stays empty and only the STATUS,
	 * or STATUS_ERR, comes back.
	 */
	public static String GetPhoneIsExist(String account01) 
	{
		String retStr = STATUS_ERR;
		try
		{		
			Util.getLanguages();
			
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
				 , URL_REGISTER_METHOD_ACCOUNT_PARAMETER1 + URLEncoder.encode(account01, "utf-8") 
					 , 1, DF_TIMEOUT);

			if(urlInfo[0].equals("Y"))
			{
				retStr = urlInfo[1];
			}	
			
		}
		catch(Exception e)
		{
			
		}
		return retStr; 
	}
	
	
	/**
	 * Asks the SMS service to send a code, waiting up to 30 seconds. On a 200 response it returns
	 * the "conform" value, which may be "". A timeout flagged "T" counts as "Y". Any other failure
	 * gives STATUS_ERR.
	 */
	public static String GetPhoneVerifcode(String account02) 
	{
		String retStr = STATUS_ERR;
		String retStr2 = "Y";
		
		try
		{

			// The phone number travels in the query string. The empty body argument means nothing
			// is written to the output stream.
			String strParameter = "?" + PHONE_SEND_SMS_URL02 + URLEncoder.encode(account02, "utf-8");
			

			
			String[] urlInfo =  AccountManagementCamHttpActionPhone(PHONE_SEND_SMS_URL01 + strParameter
					 , "", 30000);
			
			if(urlInfo[0].equals("Y"))
				{
				
					retStr2 = urlInfo[1];
				}	
			else
			{
				// Example: a read timeout before any response gives {"N", "", "T"}, so the method
				// returns "Y". A timeout after the 200 gives {"Y", "", "T"} and returns "".
				if((urlInfo[2]!=null)&&(urlInfo[2].equals("T")))
					retStr2 = "Y";
				else
					retStr2 =STATUS_ERR;
			}
			
			retStr =retStr2;
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return retStr; 
	
		
		
	}	
	
	
	/**
	 * Checks a code with the SMS service and returns its "conform" value. If no 200 response
	 * arrives, it returns STATUS_ERR.
	 */
	public static String CheckPhoneVerifcode
	(String account03, String code) 
	{
		String retStr = STATUS_ERR;
		
		try
		{
			// The number and code are appended without URL encoding, so they must contain only
			// characters that are legal in a query, such as digits.
			String strParameter = "?" + PHONE_VERIF_SMS_URL02 + account03 + "&" + PHONE_VERIF_SMS_URL03 + code;
			
			String[] urlInfo =  AccountManagementCamHttpActionPhone(PHONE_VERIF_SMS_URL01 + strParameter
					 , "", DF_TIMEOUT);
			
			if(urlInfo[0].equals("Y"))
				{
					retStr = urlInfo[1];	
				}	
			}
			catch(Exception e)
			{
			
			}
			return retStr; 
	}
	
	/**
	 * Shares a device with an email, sending the language as "tw" for TW (in any case) and "en"
	 * for everything else. Type 9 makes the result the raw response body. It is "" on failure or
	 * when STATUS is missing.
	 */
	public static String InsertDeviceShare(String email, String serialno){
	
		String retStr = "";
		
		try{
			String Lang =  Util.getLanguages();  
			if(Lang.equalsIgnoreCase("TW")){
				Lang = "tw";
			}else{
				Lang = "en";
			}
			
			// The serial number is appended without encoding, so it must be URL-safe and ASCII.
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
					 , URL_INSERT_DEVICE_SHARE_PARAMETER1 + "&email=" + URLEncoder.encode(email, "utf-8") + "&serialno=" +
					 serialno + "&lang=" + Lang, 9, DF_TIMEOUT);
			
			if(urlInfo[0].equals("Y"))
			{
				retStr = urlInfo[2];
			}	
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return retStr;
	}
	
	
	/**
	 * Returns the helper's raw {flag, status, body} array for one shared device. It returns null
	 * if encoding the email or target email throws.
	 */
	public static String[] getSingleDeviceShare(String email, String serialno, String target_email){
		
		String[] urlInfo = {};
		
		try{
		
			urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
					 , URL_GET_SINGLE_DEVICE_SHARE_PARAMETER1 + "&email=" + URLEncoder.encode(email, "utf-8") + "&serialno=" +
					 serialno + "&apptype=" + APP_TYPE + "&target_email=" + URLEncoder.encode(target_email, "utf-8"), 9, DF_TIMEOUT);
			
		}catch(Exception e){
			e.printStackTrace();
			urlInfo = null;
		}
		return urlInfo;
	}
 	
	
	/**
	 * Variant for the SMS service. Slot 1 defaults to "" and is filled from "conform". Slot 2
	 * becomes "T" on a timeout. A null Parameter skips writing a body entirely.
	 */
	public static String[] AccountManagementCamHttpActionPhone(final String Url, final String Parameter, final int TimeOut)
	{
		
		final String[] retStr = {"N", "", ""};
		
		DataOutputStream wr = null;
		BufferedReader in = null;
		
		try 
		{
			// the query holds the phone number and verification code, so only the address part is logged
			Log.i("TAG", "AccountManagementCamHttpActionPhone 001:"
					+ ((Url != null && Url.indexOf('?') >= 0) ? Url.substring(0, Url.indexOf('?')) : Url));
			URL url = new URL(Url);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			
			con.setRequestProperty("User-Agent", "Mozilla/5.0");
			con.setRequestProperty("Accept-Language", "en-US,en,zh-cn,zh;q=0.5");
			
			con.setRequestProperty("contentType", "utf-8");
			con.setRequestProperty("Accept-Charset", "utf-8");
		
			con.setConnectTimeout(TimeOut);
			con.setReadTimeout(TimeOut);
			
			con.setDoOutput(true);
			
			// Send post request 
			if(Parameter!=null)
			{
				wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(Parameter);
				wr.flush();
				wr.close();
			}

		
			int responseCode = con.getResponseCode();
			// The response code is logged on every call, before the 200 check.
			Log.i("TAG", "AccountManagementCamHttpActionPhone 000:" + responseCode);
			if(responseCode!=200)
				return retStr;

			
			retStr[0] = "Y";
			
			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			
			String inputLine;
			StringBuffer response = new StringBuffer();
		 
			while ((inputLine = in.readLine()) != null) 
			{
				response.append(inputLine);
			}
			in.close();
				
			//print result
			String temp = response.toString();
			Log.i("TAG", "AccountManagementCamHttpActionPhone 001:" + temp);
			if(temp==null)
				return retStr;

			if(temp.equals(""))
				return retStr;
			
			try
			{
				JSONObject testObject = new JSONObject(temp);
				// Slot 1 is cleared first, so if "conform" is missing it stays "" rather than
				// keeping an earlier value.
				retStr[1] = "";
				retStr[1] = testObject.getString("conform");
						
			} 
			catch (Exception e) 
			{
					
			}

			
		}
		catch (ConnectTimeoutException el) 
		{
			// Timeouts set through setConnectTimeout and setReadTimeout surface as
			// SocketTimeoutException. Both catches mark slot 2 so GetPhoneVerifcode can treat a
			// timeout differently from other errors.
			retStr[2] = "T";
			
		} catch (SocketTimeoutException le) 
		{
			retStr[2] = "T";
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		
		
		finally
		{
			try 
			{
				
				if(wr!=null)
					wr.close();
				
				if(in!=null)
					in.close();
			} 
			catch (Exception e) 
			{
				
			}
		}
		return retStr;
	}
	
	
	/**
	 * Fetches the share-account list and returns the raw {flag, status, body} array. It returns
	 * null if the email or password cannot be encoded.
	 */
	public static String[] GetShareAccountList(String email, String pwd){
		
		String retStr[] = null;
    	
		try{
			
			retStr = AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
					, "method=getShareAccountList" + "&email=" + URLEncoder.encode(email, "utf-8") + "&pwd=" + URLEncoder.encode(pwd, "utf-8"), 9, DF_TIMEOUT);
			
		}catch(Exception e){
			e.printStackTrace();
			retStr = null;
		}
		return retStr;
	}
	
	
	/**
	 * Creates a group with a name and a list string. Returns the raw triple from the helper, or
	 * null if encoding fails.
	 */
	public static String[] insertGroupLst(String email, String pwd, String groupName, String strGroup){
		String retStr[] = null;
		try{
				
				String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
						 , "method=insertGroupData" + "&email=" + URLEncoder.encode(email, "utf-8") + "&pwd=" + URLEncoder.encode(pwd, "utf-8") +
						 "&name=" + URLEncoder.encode(groupName, "utf-8") + "&list=" + URLEncoder.encode(strGroup, "utf-8"), 9, DF_TIMEOUT);
				retStr = urlInfo;
			
		}catch(Exception e){
			e.printStackTrace();
			retStr = null;
		}
		return retStr;
	}
	
	/**
	 * Updates the group identified by serialno, sending the new name and list string. Same return
	 * rules as insertGroupLst.
	 */
	public static String[] updateGroupLst(String email, String pwd, String serialno, String groupName, String strGroup){
		String retStr[] = null;
		try{
				
				String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
						 , "method=updateGroupData" + "&email=" + URLEncoder.encode(email, "utf-8") + "&pwd=" + URLEncoder.encode(pwd, "utf-8") +
						 "&serialno=" + URLEncoder.encode(serialno, "utf-8") + "&name=" + URLEncoder.encode(groupName, "utf-8") + "&list=" + URLEncoder.encode(strGroup, "utf-8"), 9, DF_TIMEOUT);
				retStr = urlInfo;
			
		}catch(Exception e){
			e.printStackTrace();
			retStr = null;
		}
		return retStr;
	}
	
	/**
	 * Deletes the group identified by serialno and returns the raw triple, or null if encoding
	 * fails.
	 */
	public static String[] deleteGroupLst(String email, String pwd, String serialno){
		String retStr[] = null;
		try{
				
				String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
						 , "method=deleteGroupData" + "&email=" + URLEncoder.encode(email, "utf-8") + "&pwd=" + URLEncoder.encode(pwd, "utf-8") +
						 "&serialno=" + URLEncoder.encode(serialno, "utf-8"), 9, DF_TIMEOUT);
				retStr = urlInfo;
			
		}catch(Exception e){
			e.printStackTrace();
			retStr = null;
		}
		return retStr;
	}
	
	/**
	 * Fetches every group for the account. With type 9, slot 2 is the whole JSON body for the
	 * caller to parse.
	 */
	public static String[] getGroupLst(String email, String pwd){
		String retStr[] = null;
		try{	
				String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
						 , "method=getGroupData" + "&email=" + URLEncoder.encode(email, "utf-8") + "&pwd=" + URLEncoder.encode(pwd, "utf-8"), 9, DF_TIMEOUT);
				retStr = urlInfo;
			
		}catch(Exception e){
			e.printStackTrace();
			retStr = null;
		}
		return retStr;
	}
	
	/**
	 * Sends a deleteAccount request for the email and password, and returns the raw triple or
	 * null.
	 */
	public static String[] deleteAccount(String email, String pwd){
		String retStr[] = null;
		try{
				
				String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
						 , "method=deleteAccount" + "&email=" + URLEncoder.encode(email, "utf-8") + "&pwd=" + URLEncoder.encode(pwd, "utf-8"), 9, DF_TIMEOUT);
				retStr = urlInfo;
			
		}catch(Exception e){
			e.printStackTrace();
			retStr = null;
		}
		return retStr;
	}
	
	/**
	 * Sends a multi-device share request, with a share type and a serial-number string. This
	 * differs from InsertDeviceShare: it includes the password and returns the whole triple
	 * instead of just the body.
	 */
	public static String[] insertDeviceShare(String email,String pwd, String shareType, String mutiSerialno){
		
		String retStr[] = null;
		try{
			
			String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
					 , URL_INSERT_DEVICE_SHARE_PARAMETER1 + "&email=" + URLEncoder.encode(email, "utf-8") + "&pwd=" + URLEncoder.encode(pwd, "utf-8") +
					 "&share_type=" + URLEncoder.encode(shareType, "utf-8") + "&muti_serialno=" + URLEncoder.encode(mutiSerialno, "utf-8"), 9, DF_TIMEOUT);
			retStr = urlInfo;
		}catch(Exception e){
			e.printStackTrace();
			retStr = null;
		}
		
		
		return retStr;
	}
	
	public static String[] getMutiDevice(String decEmail, String encEmail, String serialNo, String email){
		
		String retStr[] = null;
		try{	
			
			String param = null;
			// A null or empty decEmail falls back to the enc_email parameter. Only one of the two
			// is ever sent, and a null encEmail on that path makes encoding throw, which returns
			// null.
			if((decEmail == null)||(decEmail.equals("") == true))
				param = "&enc_email=" + URLEncoder.encode(encEmail, "utf-8");
			else
				param = "&dec_email=" + URLEncoder.encode(decEmail, "utf-8");
			
				// serialNo is appended without encoding, so it must be URL-safe.
				String[] urlInfo =  AccountManagementCamHttpAction(ACCOUNT_SERVER_IP + ACCOUNT_SERVER_URL
						 , "method=getMutiDevice" + param + "&serialno=" + serialNo + "&apptype=" + APP_TYPE + "&target_email=" + URLEncoder.encode(email, "utf-8"), 9, DF_TIMEOUT);
				retStr = urlInfo;
			
		}catch(Exception e){
			e.printStackTrace();
			retStr = null;
		}
		return retStr;
	}
	
	/**
	 * The three GMS event getters and setters share one file. Each getter returns "" when nothing
	 * is stored or the read fails.
	 */
	public static String getGMS_Event_Today_Data(Activity actv)
	{
		
		String retStr  = "";
    	try
    	{
    		SharedPreferences sharedPref = actv.getSharedPreferences(
    				GMS_EVENT_TODAY, Context.MODE_PRIVATE);

    		retStr = sharedPref.getString(GMS_EVENT_TODAY_DATA, "");

    	}
    	catch(Exception e)
    	{
    		Log.d(TAG, "getGMS_Event_Today_Data err");
    	}
    	return retStr;
	} 
	
	/**
	 * Overwrites the stored event data string in the GMS event file; the value is committed
	 * synchronously.
	 */
	public static void saveGMS_Event_Today_Data(Activity actv,String data) 
	{
		try
		{
			SharedPreferences sharedPref = actv.getSharedPreferences(
			GMS_EVENT_TODAY, Context.MODE_PRIVATE);
			sharedPref.edit().putString(GMS_EVENT_TODAY_DATA, data).commit();
		}
		catch(Exception e)
		{
			Log.d(TAG, "saveGMS_Event_Today_Data err");
		}
	} 
	
	public static String getGMS_Event_Today_Date(Activity actv)
	{
		
		String retStr  = "";
    	try
    	{
    		SharedPreferences sharedPref = actv.getSharedPreferences(
    				GMS_EVENT_TODAY, Context.MODE_PRIVATE);

    		retStr = sharedPref.getString(GMS_EVENT_TODAY_DATE, "");

    	}
    	catch(Exception e)
    	{
    		Log.d(TAG, "getGMS_Event_Today_Date err");
    	}
    	return retStr;
	} 
	
	/**
	 * Stores the date string that goes with the event data, under a separate key in the same file.
	 */
	public static void saveGMS_Event_Today_Date(Activity actv,String date) 
	{
		try
		{
			SharedPreferences sharedPref = actv.getSharedPreferences(
			GMS_EVENT_TODAY, Context.MODE_PRIVATE);
			sharedPref.edit().putString(GMS_EVENT_TODAY_DATE, date).commit();
		}
		catch(Exception e)
		{
			Log.d(TAG, "saveGMS_Event_Today_Date err");
		}
	}
	
	public static String getGMS_Event_Today_SerialNo(Activity actv)
	{
		String retStr  = "";
    	try
    	{
    		SharedPreferences sharedPref = actv.getSharedPreferences(
    				GMS_EVENT_TODAY, Context.MODE_PRIVATE);

    		retStr = sharedPref.getString(GMS_EVENT_TODAY_SERIALNO, "");

    	}
    	catch(Exception e)
    	{
    		Log.d(TAG, "getGMS_Event_Today_SerialNo err");
    	}
    	return retStr;
	} 
	
	/**
	 * Stores the serial number that goes with the event data. getGMS_Event_Today_SerialNo reads it
	 * back.
	 */
	public static void saveGMS_Event_Today_SerialNo(Activity actv,String serialno) 
	{
		try
		{
			SharedPreferences sharedPref = actv.getSharedPreferences(
			GMS_EVENT_TODAY, Context.MODE_PRIVATE);
			sharedPref.edit().putString(GMS_EVENT_TODAY_SERIALNO, serialno).commit();
		}
		catch(Exception e)
		{
			Log.d(TAG, "saveGMS_Event_Today_SerialNo err");
		}
	}
	
	/**
	 * Writes the account under the fixed key "ACC" in a file the caller names. Errors are
	 * swallowed without logging.
	 */
	public static void saveWiFi_ACC(Activity actv, String WiFiFile, String acc) 
	{
		try
		{
			SharedPreferences sharedPref = actv.getSharedPreferences(
					WiFiFile, Context.MODE_PRIVATE);
		    sharedPref.edit().putString("ACC", acc).commit();
		}
		catch(Exception e)
		{
			
		}
	}
	 
	
	/**
	 * Writes the password under the fixed key "PWD" in the caller-named file, paired with
	 * saveWiFi_ACC.
	 */
	public static void saveWiFi_PWD(Activity actv, String WiFiFile, String pwd) 
	{
		try
		{
			SharedPreferences sharedPref = actv.getSharedPreferences(
					WiFiFile, Context.MODE_PRIVATE);
		    sharedPref.edit().putString("PWD", pwd).commit();
		}
		catch(Exception e)
		{
			
		}
	} 
	
	
	/**
	 * Reads "ACC" from the caller-named file. It returns "" both when the key is missing and when
	 * the read fails.
	 */
	public static String getWiFi_ACC(Activity actv, String WiFiFile)
	{
		
		String retStr = "";
    	try
    	{
    		SharedPreferences sharedPref = actv.getSharedPreferences(
    				WiFiFile, Context.MODE_PRIVATE);

	    	retStr = sharedPref.getString("ACC", "");
	    	
    	}
    	catch(Exception e)
    	{
    		
    	}
    	return retStr;
	}  
	
	/**
	 * Reads "PWD" from the caller-named file, with the same "" fallback as getWiFi_ACC.
	 */
	public static String getWiFi_PWD(Activity actv, String WiFiFile)
	{
		
		String retStr = "";
    	try
    	{
    		SharedPreferences sharedPref = actv.getSharedPreferences(
    				WiFiFile, Context.MODE_PRIVATE);

	    	retStr = sharedPref.getString("PWD", "");
	    	
    	}
    	catch(Exception e)
    	{
    		
    	}
    	return retStr;
	}
	
	
	/**
	 * Stores the guest IO name list in the guest device file, beside DEVICE_LIST.
	 */
	public static void saveGuestIONameList(Activity actv, String ionamelist) 
	{
		try
		{
			SharedPreferences sharedPref = actv.getSharedPreferences(
			    GUEST_DEVICE_LIST, Context.MODE_PRIVATE);
		    sharedPref.edit().putString(IO_NAME_LIST, ionamelist).commit();
		}
		catch(Exception e)
		{
			Log.d(TAG, "saveGuestIONameList err");
		}
	} 
	
	/**
	 * A missing key returns "", and "N" only on an exception, matching getGuestDeviceList.
	 */
	public static String getGuestIONameList(Activity actv)
	{
		
		String retStr  = "N";
    	try
    	{
    		SharedPreferences sharedPref = actv.getSharedPreferences(
    				GUEST_DEVICE_LIST, Context.MODE_PRIVATE);

    		retStr = sharedPref.getString(IO_NAME_LIST, "");

    	}
    	catch(Exception e)
    	{
    		Log.d(TAG, "getGuestIONameList err");
    	}
    	return retStr;
	}
	
	/**
	 * Same IO_NAME_LIST key as the guest version, but in a file the caller names, so each named
	 * file keeps its own list.
	 */
	public static void saveAccountIONameList(Activity actv, String ionamelist, String WiFiFile) 
	{
		try
		{
			SharedPreferences sharedPref = actv.getSharedPreferences(
					WiFiFile, Context.MODE_PRIVATE);
		    sharedPref.edit().putString(IO_NAME_LIST, ionamelist).commit();
		}
		catch(Exception e)
		{
			Log.d(TAG, "saveAccountIONameList err");
		}
	} 

	/**
	 * Reads the IO name list from the caller-named file. It returns "" when the key is missing,
	 * and "N" only if reading throws.
	 */
	public static String getAccountIONameList(Activity actv, String WiFiFile)
	{
		
		String retStr  = "N";
    	try
    	{
    		SharedPreferences sharedPref = actv.getSharedPreferences(
    				WiFiFile, Context.MODE_PRIVATE);

    		retStr = sharedPref.getString(IO_NAME_LIST, "");

    	}
    	catch(Exception e)
    	{
    		Log.d(TAG, "getAccountIONameList err");
    	}
    	return retStr;
	}
	
	
}
