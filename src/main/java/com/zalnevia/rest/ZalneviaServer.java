/*
 * Wraps the app's backend REST endpoints in blocking methods. Each method builds a
 * ZalneviaHttpRequest with form parameters, executes it, parses the JSON reply with org.json and
 * maps it to domain objects. Most methods share one path: transport failures become
 * ServiceException with ERROR_CODE_REQUEST_TO_SERVER_FAILED, and unparseable replies or missing
 * required fields become ERROR_CODE_INVALID_JSON_FORMAT. A non-null top-level "error" object
 * becomes ZalneviaServerException carrying the server's code and message. Catalogue calls
 * (categories, publications, issues, gifts, notifications) also pass the reply to
 * invalidateSession, which pushes the user found there, or a logout, into the shared
 * ZalneviaApplication. Issue replies go through parseIssueJson, which recursively builds pages,
 * table-of-contents groups, product keys and supplements, and tags each page with the reply's
 * thumbnailUrl base.
 */
package com.zalnevia.rest;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.dialog.Login;
import com.zalnevia.base.Category;
import com.zalnevia.base.CountryInfo;
import com.zalnevia.base.ExistingSubscribersProductKeyInfo;
import com.zalnevia.base.Gift;
import com.zalnevia.base.Issue;
import com.zalnevia.base.Page;
import com.zalnevia.base.ProductKey;
import com.zalnevia.base.Publication;
import com.zalnevia.base.SubCategory;
import com.zalnevia.base.TDate;
import com.zalnevia.base.TocArticle;
import com.zalnevia.base.ZalneviaNotification;
import com.zalnevia.base.UserData;
import com.zalnevia.base.UserLoginInfo;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalneviaServer {

	/**
	 * Key of the server error object. Every check in this class treats it as an error only when it
	 * is present and not JSON null, so a reply containing "error": null counts as success.
	 */
	private static final String ERROR = "error";
	/**
	 * Form and reply keys. Several are reused when reading replies: parseJsonUserData reads
	 * fullname, username, post_number and post_name with the same constants that updateUserData
	 * sends.
	 */
	private static final String EMAIL_PARAMETER = "email";
	private static final String PASSWORD_PARAMETER = "password";
	private static final String FPASSWORD_PARAMETER = "fpassword";
	private static final String USERNAME_PARAMETER = "username";
	private static final String NICK_NAME_PARAMETER = "nickname";
	private static final String FULLNAME_PARAMETER = "fullname";
	private static final String BIRTH_DATE_PARAMETER = "date_of_birth";
	private static final String GENDER_PARAMETER = "gender";
	private static final String ZIP_PARAMETER = "post_number";
	private static final String CITY_PARAMETER = "post_name";
	private static final String QUICK_CODE_PARAMETER = "quickcode";
	private static final String COUNTRY_PARAMETER = "country";
	private static final String LIMIT_PARAMETER = "limit";
	private static final String START_DATE_PARAMETER = "startDate";
	private static final String END_DATE_PARAMETER = "endDate";
	/**
	 * Sent with the value "1" only when a caller of getIssues or getLastIssues sets
	 * isPriceGroupId.
	 */
	private static final String PRICE_GROUP_PARAMETER = "pg";
	private static final String PUBLICATION_PARAMETER = "publication";
	private static final String LOGIN_TYPE_PARAMETER = "loginType";
	/**
	 * Has the same value "email" as EMAIL_PARAMETER, so gift requests and user requests send the
	 * address under the same key.
	 */
	private static final String GIFT_EMAIL_PARAMETER = "email";
	private static final String GIFT_GIFT_ID_PARAMETER = "gift";
	private static final String GIFT_ISSUE_ID_PARAMETER = "issue";
	private static final String GIFT_ACCEPT_PARAMETER = "accept";
	/**
	 * The listing calls getIssues and getLastIssues send this as "2", while getIssue sends "1".
	 */
	private static final String TOC_PARAMETER = "toc";
	
	/**
	 * Values sent as loginType. updateUserData always sends LOGIN_TYPE_DELO, while loginUser and
	 * getUserData pass on whatever value the caller gives.
	 */
	public static final int LOGIN_TYPE_ZALNEVIA = 0;
	public static final int LOGIN_TYPE_DELO = 1;
	
	/**
	 * Holds the first instance created through getInstance. Instances made with the public
	 * constructor are not stored here.
	 */
	private static ZalneviaServer serverInstance = null;
	/**
	 * Application object that every request receives as its context; invalidateSession also
	 * reports login state changes to it.
	 */
	private final ZalneviaApplication mApp;
	
	/**
	 * Form keys for validatePurchase. The signature is sent as given and the signed data is
	 * Base64-encoded.
	 */
	private static final String SIGNED_DATA = "inapp_signed_data"; 
	private static final String SIGNATURE = "inapp_signature";

	public ZalneviaServer(ZalneviaApplication app) {
		this.mApp = app;
	}
	
	/**
	 * Synchronized lazy singleton. The app argument is used only on the first call; later calls
	 * return the stored instance and ignore their argument.
	 */
	public static synchronized ZalneviaServer getInstance(ZalneviaApplication app) {
		if(serverInstance == null) {
			serverInstance = new ZalneviaServer(app);
		}
		return serverInstance;
	}
	
	/**
	 * Updates the application's login state from the user data in a server response.
	 * 
	 * @param json
	 */
	private void invalidateSession(JSONObject json) {
		// Called only after a reply has passed its error check. A reply with no usable user (see
		// parseJsonUserLoginInfoFromResponse) logs the app out, so each catalogue call keeps the
		// client's login state in step with the session in the reply. Both app calls pass false.
		// Any exception, such as a user value that is not an object, is swallowed, so neither app
		// method runs and the caller's own parsing still goes on.
		try {
			UserLoginInfo uli = parseJsonUserLoginInfoFromResponse(json);
			if (uli == null) {
				mApp.userLogedOut(false);
			} else {
				mApp.userLogedIn(uli, false);
			}
		} catch (Exception ex) {
		}
	}
	
	public JSONObject deloRss(String publicationIdentifier, int limit) throws ServiceException, ZalneviaServerException {
		ZalneviaHttpRequest request = new ZalneviaHttpRequest(mApp, "livenews");
		
		request.addParameter(PUBLICATION_PARAMETER, publicationIdentifier);
		// The limit is sent as given, even when it is zero or negative; getIssues, by contrast,
		// omits non-positive limits.
		request.addParameter(LIMIT_PARAMETER, Integer.toString(limit));
		
		String jsonString;
		try {
			jsonString = request.execute();
			Log.i("deloRss", "" + jsonString);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceException(ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED,
					e.getMessage());
		}
		
		try {
			// No error check is made on this reply, so a server error object comes back inside the
			// returned JSON and callers must inspect it themselves.
			return new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ServiceException(ServiceException.ERROR_CODE_INVALID_JSON_FORMAT,
					e.getMessage());
		}
		
	}
	
	/**
	 * Sends the full profile to registerUser or to updateUserData, depending on registerNew, then
	 * reads the logged-in user back from the reply. Any exception while building or executing the
	 * request, including one thrown by a UserData getter, is reported as
	 * ERROR_CODE_REQUEST_TO_SERVER_FAILED.
	 */
	public UserLoginInfo updateUserData(UserData userData, boolean registerNew) throws ServiceException, ZalneviaServerException {
		String jsonString;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mApp, registerNew ? "registerUser" : "updateUserData");
			request.addParameter(LOGIN_TYPE_PARAMETER, Integer.toString(LOGIN_TYPE_DELO));
			request.addParameter(FULLNAME_PARAMETER, userData.getName());
			request.addParameter(USERNAME_PARAMETER, userData.getUsername());
			request.addParameter(NICK_NAME_PARAMETER, userData.getNick());
			// The password is sent only when it is non-empty, and only as the Login.md5password
			// digest under fpassword. With an empty password, no password key is sent at all.
			if (!TextUtils.isEmpty(userData.getPassword())) {
				request.addParameter(FPASSWORD_PARAMETER, Login.md5password(userData.getPassword()));
			}
			request.addParameter(EMAIL_PARAMETER, userData.getEmail());
			// A missing birth date is sent as an empty string rather than left out, so the key is
			// always present in the form.
			request.addParameter(BIRTH_DATE_PARAMETER, userData.getBirthDate() == null ? "" : userData.getBirthDate().toString());
			request.addParameter(GENDER_PARAMETER, userData.getGender());
			request.addParameter(ZIP_PARAMETER, userData.getZip());
			request.addParameter(CITY_PARAMETER, userData.getCity());
			request.addParameter(COUNTRY_PARAMETER, userData.getCountry());
			request.addParameter(QUICK_CODE_PARAMETER, userData.getQuickCode());
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ServiceException(ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED,
					e.getMessage());
		}
		try {
			JSONObject json = new JSONObject(jsonString);
			/// Check for server exceptions
			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson.optInt("code"), errorJson.optString("message"));
			}
			
			// May return null when the reply has no session token, or has neither a user name nor
			// an email.
			return parseJsonUserLoginInfoFromResponse(json);
		} catch (JSONException e) {
			throw new ServiceException(ServiceException.ERROR_CODE_INVALID_JSON_FORMAT,
					e.getMessage());
		}
	}
	
	/**
	 * Parses the logged-in user from a server response.
	 * 
	 * @param json server response
	 * @return the user, or null when the response holds no valid session
	 * @throws ServiceException 
	 */
	protected UserLoginInfo parseJsonUserLoginInfoFromResponse(JSONObject json) throws ServiceException {
		// Stays null for a null reply, or when "user" is absent or JSON null; isNull is true in
		// both cases.
		UserLoginInfo uli = null;
		///user json object
		if(json != null && json.has("user") && !json.isNull("user")) {
			try {
				JSONObject userJson = json.getJSONObject("user");
				
				/// Parse user data
				String userName = userJson.optString("username").trim();
				String email = userJson.optString("email").trim();
				// The token is looked up in a fixed order: top-level sessionToken, then
				// user.sessionToken, then user.ssid, and the first non-blank value wins. Example:
				// {"user":{"username":" u1 ","ssid":"s1"}} gives username "u1" after trimming,
				// email "", and token "s1" from the third lookup.
				String ssid = json.optString("sessionToken").trim();
				if(ssid.length() == 0) {
					ssid = userJson.optString("sessionToken").trim();
				}
				if(ssid.length() == 0) {
					ssid = userJson.optString("ssid").trim();
				}
				// A valid user needs a token plus at least one of username or email. If the token
				// is present but both are empty, the result is null, and invalidateSession then
				// logs the app out.
				if (ssid.length() == 0 || (userName.length() == 0 && email.length() == 0)) {
					return null;
				}
				// The isNull guard keeps a JSON null name from becoming the text "null", which is
				// what org.json's optString returns for JSON null.
				String name = userJson.isNull("name") ? "" : userJson.optString("name");
				
				uli = new UserLoginInfo(name, userName, email, ssid);
			} catch (JSONException e) {
				throw new ServiceException(ServiceException.ERROR_CODE_INVALID_JSON_FORMAT,
						e.getMessage());
			}
		}
		return uli;
	}
	
	/**
	 * Returns null without sending any request when userName is null or empty.
	 */
	public UserData getUserData(String userName, int loginType) throws ServiceException, ZalneviaServerException {
		if (TextUtils.isEmpty(userName)) {
			return null;
		}

		String jsonString;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mApp, "getUserData");
			request.addParameter(USERNAME_PARAMETER, userName);
			request.addParameter(LOGIN_TYPE_PARAMETER, Integer.toString(loginType));
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ServiceException(ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED,
					e.getMessage());
		}
		try {
			JSONObject json = new JSONObject(jsonString);
			/// Check for server exceptions
			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson.optInt("code"), errorJson.optString("message"));
			}
			// The profile fields are read from the top level of the reply, not from a nested user
			// object.
			return parseJsonUserData(json);
			
		} catch (JSONException e) {
			throw new ServiceException(ServiceException.ERROR_CODE_INVALID_JSON_FORMAT,
					e.getMessage());
		}
	}
	
	
	/**
	 * Builds a UserData from top-level keys that use the same constants updateUserData sends.
	 * Absent keys become empty strings.
	 */
	private UserData parseJsonUserData(JSONObject json) {
		UserData ud = new UserData();
		
		/// Parse user data
		ud.setName(json.optString(FULLNAME_PARAMETER));
		ud.setUsername(json.optString(USERNAME_PARAMETER));
		ud.setNick(json.optString(NICK_NAME_PARAMETER));
		ud.setEmail(json.optString(EMAIL_PARAMETER));
		ud.setGender(json.optString(GENDER_PARAMETER));
		// The birth date is set only when TDate.parseRequestDate returns a date. An empty or
		// unparsable value leaves whatever the UserData constructor set.
		TDate birthDate = TDate.parseRequestDate(json.optString(BIRTH_DATE_PARAMETER));
		if (birthDate != null) { 
			ud.setBirthDate(birthDate);
		}
		ud.setCity(json.optString(CITY_PARAMETER));
		ud.setZip(json.optString(ZIP_PARAMETER));
		ud.setCountry(json.optString("country"));
		ud.setQuickCode(json.optString("quickcode"));
		return ud;
	}
	
	/**
	 * Returns an empty list when the reply has no countries key. Each entry needs an integer id
	 * and a string country, otherwise the whole call fails with ERROR_CODE_INVALID_JSON_FORMAT.
	 */
	public List<CountryInfo> getCountries() throws ServiceException, ZalneviaServerException {
		String jsonString;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mApp, "countries");
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ServiceException(ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e
					.getMessage());
		}
		// The capacity of 3 is only an initial size; the list grows with the reply.
		List<CountryInfo> list = new ArrayList<CountryInfo>(3);
		try {
			JSONObject json = new JSONObject(jsonString);
			/// Check for server exceptions
			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson.optInt("code"), errorJson
						.optString("message"));
			}
			
			///countries json array
			JSONArray countriesJson = null;
			// has is true for a JSON null value, and getJSONArray then throws, so a null countries
			// value fails the call instead of giving an empty list.
			if(json.has("countries")) {
				countriesJson = json.getJSONArray("countries");
			}
			if(countriesJson != null) {
				CountryInfo country = null;
				int ii = 0;
				for(ii = 0; ii < countriesJson.length(); ++ii) {
					JSONObject countryJson = countriesJson.getJSONObject(ii);
					country = new CountryInfo(countryJson.getInt("id"), countryJson.getString("country"));
					list.add(country);
				}
			}
		} catch (JSONException e) {
			throw new ServiceException(ServiceException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}
		return list;
	}
	
	/**
	 * Posts an existing subscriber's details together with the product identifier and contract
	 * number. A successful reply must carry a string message, which is returned with success set
	 * to true. Failures are thrown rather than returned, so no path returns a MessageResponse with
	 * success false.
	 */
	public MessageResponse activateExistingSubscriberAccess(String productKey, String name, String address, String city, String email, String sre_contractid) throws ZalneviaServerException, ServiceException {
		String responseString;
		MessageResponse resp = null;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mApp, "subscribeexistingsubscriber");
			
			request.addParameter("productIdentifier", productKey);
			request.addParameter("name", name);
			request.addParameter("address", address);
			request.addParameter("city", city);
			request.addParameter("email", email);
			request.addParameter("subscriptionNumber", sre_contractid);
						
			responseString = request.execute();
		} 
		catch (Exception e) {
			throw new ServiceException(ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED,
					e.getMessage());
		}
		
		try {
			JSONObject json = new JSONObject(responseString);

			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson.optInt("code"), errorJson.optString("message"));
			}
			
			String message = json.getString("message");
			resp = new MessageResponse(true, message);
		} catch (JSONException e) {
			throw new ServiceException(ServiceException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}
		
		return resp;
	}
	
	/**
	 * Lists categories. The categories array is required, and a missing or null identifier, name
	 * or key becomes an empty string rather than the text "null".
	 */
	public List<Category> getCategories() throws ZalneviaServerException, ServiceException {
		List<Category> categories = new ArrayList<Category>();
		
		String jsonString;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(
					mApp, "categories");
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ServiceException(
					ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e
							.getMessage());
		}
		try {
			JSONObject json = new JSONObject(jsonString);

			/// Check for server exceptions
			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson.optInt("code"),
						errorJson.optString("message"));
			}
			// The session is refreshed only after the error check passes, so a server error leaves
			// the app's login state as it was.
			invalidateSession(json);
			
			JSONArray categoriesJson = json.getJSONArray("categories");
			int ii;
			for (ii = 0; ii < categoriesJson.length(); ii++) {
				JSONObject categoryJson = categoriesJson.getJSONObject(ii);
				Category category = new Category(categoryJson.isNull("identifier") ? ""
						: categoryJson.optString("identifier"), categoryJson.isNull("name") ? ""
						: categoryJson.optString("name"), categoryJson.isNull("key") ? ""
								: categoryJson.optString("key"));
				categories.add(category);
			}
			
		} catch (JSONException e) {
			throw new ServiceException(ServiceException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}
		return categories;
	}
	
	/**
	 * Maps one issue object, with all its nested parts, to an Issue. Returns null only for a null
	 * object. Scalar fields fall back to defaults: optBoolean gives false, optInt gives 0, and the
	 * isNull guards give empty strings for missing or null text.
	 */
	private Issue parseIssueJson(JSONObject json, String thumbnailUrlBase) throws JSONException {
		Issue issue = null;
		if(json == null) {
			return null;
		}
		issue = new Issue();
		
		issue.setInteractive(json.optBoolean("interactive"));
		boolean hasHtmlContent = json.optBoolean("hasDigitalContent", false);
		issue.setHasHtmlContent(hasHtmlContent);
		issue.setSubscriptionStatus(json.optInt("subscriptionStatus"));
		issue.setDescription(json.isNull("description") ? "" : json
				.optString("description"));
		issue.setTitle(json.isNull("title") ? "" : json.optString("title"));
		issue.setAuthor(json.isNull("author") ? "" : json
				.optString("author"));
		issue.setSubscriptionType(json.optInt("subscriptionType"));
		issue.setSubscriberProductIdentifier(json.isNull("existingSubscribersProductIdentifier") ? ""
				: json.optString("existingSubscribersProductIdentifier"));
		issue.setDraft(json.optBoolean("draft"));
		issue.setSubscriberHelpText(json.isNull("existingSubscribersHelpText") ? ""
				: json.optString("existingSubscribersHelpText"));
		issue.setPublicationTitile(json.isNull("publicationTitle") ? ""
				: json.optString("publicationTitle"));
		issue.setConsumable(json.optBoolean("consumable"));
		// A missing or null id becomes 0; optInt also yields 0 for a value that cannot be read as
		// a number.
		issue.setId(json.isNull("id") ? 0 : json.optInt("id"));
		issue.setChallenge(json.isNull("challenge") ? "" : json
				.optString("challenge"));
		// The only required scalar field. getString throws when publication is missing, and the
		// resulting JSONException aborts the whole reply, not just this issue.
		issue.setPublicationIdentifier(json.getString("publication"));

		/// Parse toc
		if (!json.isNull("toc")) {
			JSONArray tocJson = json.getJSONArray("toc");
			for (int jj = 0; jj < tocJson.length(); jj++) {
				issue.appendToc(parseTocJson(tocJson
						.optJSONObject(jj)));
			}
		}
		/// Parse dtoc
		if (!json.isNull("dtoc")) {
			JSONArray dtocJson = json.getJSONArray("dtoc");
			for (int jj = 0; jj < dtocJson.length(); jj++) {
				issue.appendDtoc(parseTocJson(dtocJson.optJSONObject(jj)));
			}
		}
		/// Parse Start Date
		if (!json.isNull("subscriptionStartDate")) {
			issue.setSubscriptionStartDate(new TDate(json
					.getString("subscriptionStartDate")));
		}
		/// Parse End Date
		if (!json.isNull("subscriptionEndDate")) {
			issue.setSubscriptionEndDate(new TDate(json
					.getString("subscriptionEndDate")));
		}
		/// Parse date
		if (!json.isNull("date")) {
			issue.setDate(new TDate(json.getString("date")));
		}
		/// Parse thumbnail
		if (!json.isNull("thumbnail")) {
			JSONObject thumbJson = json.getJSONObject("thumbnail");
			
			Page thumbPage = parsePageJson(thumbJson, thumbnailUrlBase);
			issue.setThumbnail(thumbPage);
		}
		/// Parse html thumbnail
		if (!json.isNull("digitalThumbnail")) {
			JSONObject digitalThumbJson = json.getJSONObject("digitalThumbnail");
			
			Page thumbPage = parsePageJson(digitalThumbJson, thumbnailUrlBase);
			issue.setHtmlThumbnail(thumbPage);
		}
		/// Parse pages
		if (!json.isNull("pages")) {
			JSONArray pagessJson = json.getJSONArray("pages");
			
			JSONObject pageJson = null;
			for (int jj = 0; jj < pagessJson.length(); jj++) {
				pageJson = pagessJson.optJSONObject(jj);
				Page page = parsePageJson(pageJson, thumbnailUrlBase);
				issue.addPage(page);
			}
		}
		/// parse product keys
		if (!json.isNull("productKeys")) {
			JSONArray productKeys = json.getJSONArray("productKeys");
			ArrayList<ProductKey> pKeys = new ArrayList<ProductKey>();

			for (int u = 0; u < productKeys.length(); u++) {
				JSONObject productKey = productKeys.getJSONObject(u);
				ProductKey key = new ProductKey();
				key.setProductIdentifier(productKey.getString("productIdentifier"));
				key.setProductDescription(productKey.getString("description"));

				pKeys.add(key);
			}
			issue.setProductKeys(pKeys);
		}
		
		/// parse existing subscribers product Identifier
		if (!json.isNull("existingSubscribersProductIdentifier")) {
			String existingSubscribersProductIdentifier = json.getString("existingSubscribersProductIdentifier");
			if(!"".equals(existingSubscribersProductIdentifier)){
				String existingSubscribersHelpText = "";
				String existingSubscribersInstructions = "";
				if(!json.isNull("existingSubscribersHelpText")) existingSubscribersHelpText = json.getString("existingSubscribersHelpText");
				if(!json.isNull("existingSubscribersInstructions")) existingSubscribersInstructions = json.getString("existingSubscribersInstructions");
				
				issue.setExistingSubscribersProductKeyInfo(new ExistingSubscribersProductKeyInfo(existingSubscribersProductIdentifier, 
																								 existingSubscribersHelpText, 
																								 existingSubscribersInstructions));
			}
		}
		
		/// Parse supplemments
		if (!json.isNull("supplements")) {
			JSONArray supplemmentsJson = json.getJSONArray("supplements");
			Issue supplement = null;
			for (int jj = 0; jj < supplemmentsJson.length(); jj++) {
				supplement = parseIssueJson(supplemmentsJson
						.optJSONObject(jj), thumbnailUrlBase);
				issue.appendSupplement(supplement);
			}
		}
		return issue;
	}
	
	
	/**
	 * Turns one toc group into its accepted articles, or returns null when none is accepted. The
	 * group's category label goes only to the first accepted article and is cleared afterwards.
	 * Example: category "Sport" with titles "", "A", "B" drops the first article, gives "A" the
	 * category "Sport", and gives "B" an empty category. Any exception, such as a missing category
	 * or a null groupJson, is swallowed and yields null.
	 */
	private ArrayList<TocArticle> parseTocJson(JSONObject groupJson) {
		try {
			String category = "";
			ArrayList<TocArticle> list = new ArrayList<TocArticle>();
			TocArticle article;
			category = groupJson.getString("category");
			if (!groupJson.isNull("articles")) {
				JSONArray articlesArray = groupJson.getJSONArray("articles");
				for (int i = 0; i < articlesArray.length(); i++) {
					article = parseTocArticleJson(articlesArray
							.getJSONObject(i), category);
					if (article != null) {
						list.add(article);
						category = "";
					}
				}
			}
			if (list.size() > 0) {
				return list;
			}
		} catch (Exception ex) {
		}
		return null;
	}
	
	
	/**
	 * Builds an article from title, subtitle and page, where page must be an integer. Returns null
	 * when the title is missing, null or empty, or when anything throws, so that parseTocJson
	 * drops the entry.
	 */
	private TocArticle parseTocArticleJson(JSONObject articleJson, String category) {
		TocArticle article = null;
		try {
			article = new TocArticle(category, articleJson.isNull("title") ? null : articleJson
					.getString("title"), articleJson.isNull("subtitle") ? null : articleJson
					.getString("subtitle"), articleJson.getInt("page"));
			if (TextUtils.isEmpty(article.getTitle()))
				article = null;
		} catch (Exception ex) {
			article = null;
		}
		return article;
	}
	
	/**
	 * Returns null for a null object. mimetype and name become empty strings when missing or null;
	 * id, position, type and size default to 0. The urls array is required, and each entry must be
	 * a string.
	 */
	private Page parsePageJson(JSONObject pageJson, String thumbnailUrlBase) throws JSONException {
		if(pageJson == null) {
			return null;
		}
		Page page = new Page();
		
		page.setId(pageJson.optInt("id"));
		page.setMimeType(pageJson.isNull("mimetype") ? ""
				: pageJson.optString("mimetype"));
		page.setName(pageJson.isNull("name") ? "" : pageJson
				.optString("name"));
		page.setPosition(pageJson.optInt("position"));
		page.setType(pageJson.optInt("type"));
		page.setSize(pageJson.optInt("size"));
		/// Parse urls
		JSONArray urlsJson = pageJson.getJSONArray("urls");
		for (int u = 0; u < urlsJson.length(); u++) {
			page.addUrl(urlsJson.getString(u));
		}
		
		// Every page built here carries the thumbnail base from the reply that contained it.
		page.setThumbnailUrlBase(thumbnailUrlBase);
		
		return page;
	}
	
	/**
	 * Same as getPublications(null): no country filter is sent.
	 */
	public List<Publication> getPublications() throws ZalneviaServerException, ServiceException {
		return getPublications(null);
	}
	
	/**
	 * Checks if the device was banned
	 * 
	 * @param json
	 * @throws JSONException
	 * @throws ZalneviaServerException
	 */
	private void checkBanned(JSONObject json) throws JSONException, ZalneviaServerException {
		// Throws ZalneviaServerException with ERROR_SERVER_EXCEPTION_DEVICE_BANNED and an empty
		// message when banned is boolean true; a missing, null or false flag passes. Callers run
		// this before the error check, so a banned flag takes precedence over any error object in
		// the same reply.
		if (json == null) return;
		if (json.has("banned") && !json.isNull("banned") && json.getBoolean("banned")) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_SERVER_EXCEPTION_DEVICE_BANNED, "");
		}
	}
	
	/**
	 * Lists publications, each with its latest issue, from the publications1 endpoint. country is
	 * sent only when a CountryInfo is given and its id is non-zero, so an id of 0 means no filter.
	 */
	public List<Publication> getPublications(CountryInfo country) throws ZalneviaServerException, ServiceException 
	{
		List<Publication> publications = new ArrayList<Publication>();
		
		String jsonString;
		try 
		{
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mApp, "publications1");
			
			if ((country != null) && (country.getCountryId() != 0)) {
				request.addParameter(COUNTRY_PARAMETER, Integer.toString(country.getCountryId()));
			}
			
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ServiceException(ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED,
					e.getMessage());
		}
		try {
			JSONObject json = new JSONObject(jsonString);
			checkBanned(json);
			
			/// Check for server exceptions
			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson.optInt("code"), errorJson.optString("message"));
			}
			// Read before any issue is parsed, because every page of every last issue is tagged
			// with this base; a missing key yields an empty string.
			String thumbnailUrlBase = json.optString("thumbnailUrl");
			invalidateSession(json);
			
			// The publications array is required, and within each entry subCategories and
			// lastIssue are required too. One incomplete publication therefore fails the whole
			// call with ERROR_CODE_INVALID_JSON_FORMAT.
			JSONArray publicationsJson = json.getJSONArray("publications");
			int ii;
			for(ii = 0; ii < publicationsJson.length(); ++ii) {
				Publication pub = new Publication();
				JSONObject pubJson = publicationsJson.getJSONObject(ii);
				
				pub.setDescription(pubJson.optString("description"));
				pub.setTitle(pubJson.optString("title"));
				pub.setLocale(pubJson.optString("locale"));
				pub.setConsumable(pubJson.optBoolean("consumable"));
				pub.setName(pubJson.optString("name"));
				
				// category is optional here. When present, its three fields are read with
				// optString, and absent ones default to empty strings.
				if(!pubJson.isNull("category")) {
					JSONObject categoryJson = pubJson.getJSONObject("category");
					pub.setCategory(new Category(categoryJson.optString("identifier"),
							categoryJson.optString("name"),
							categoryJson.optString("key")));
				}
				
				/// Parse subcategories
				JSONArray subcategoriesJson = pubJson.getJSONArray("subCategories");
				int jj;
				for(jj = 0; jj < subcategoriesJson.length(); ++jj) {
					JSONObject subcatJson = subcategoriesJson.getJSONObject(jj);
					pub.addSubcategorie(new SubCategory(subcatJson.optString("identifier"),
							subcatJson.optString("name"),
							subcatJson.optString("key")));
				}
				
				/// Parse last issue
				Issue lastIssue = parseIssueJson(pubJson.getJSONObject("lastIssue"), thumbnailUrlBase);
				// A publication is added to the result only once its last issue is attached.
				if (lastIssue != null) {
					pub.setLastIssue(lastIssue);
					publications.add(pub);
				}	
			}
		} catch (JSONException e) {
			throw new ServiceException(ServiceException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}
		return publications;
	}
	
	/**
	 * Logs in with the given credentials exactly as passed. fPassword is sent only when non-empty,
	 * and loginType is passed through unchanged. Returns null when the reply holds no usable
	 * session; this method does not update the app's login state itself.
	 */
	public UserLoginInfo loginUser(String userName, String password, String fPassword, int loginType) throws ZalneviaServerException, ServiceException {
		String jsonString;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mApp, "login");
			request.addParameter(USERNAME_PARAMETER, userName);
			request.addParameter(PASSWORD_PARAMETER, password);
			if (!TextUtils.isEmpty(fPassword)) {
				request.addParameter(FPASSWORD_PARAMETER, fPassword);
			}
			request.addParameter(LOGIN_TYPE_PARAMETER, Integer.toString(loginType));
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ServiceException(ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e.getMessage());
		}
		try {
			JSONObject json = new JSONObject(jsonString);

			/// Check for server exceptions
			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson.optInt("code"), errorJson.optString("message"));
			}
			
			return parseJsonUserLoginInfoFromResponse(json);
		} catch (JSONException e) {
			throw new ServiceException(ServiceException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}
	}
	
	/**
	 * Best-effort report that never throws. It returns true only when the request succeeds, the
	 * reply parses, and it carries no non-null error; every exception inside the try is discarded.
	 */
	public boolean sendErrorReport(String error) {
		boolean success = false;
		
		ZalneviaHttpRequest request = new ZalneviaHttpRequest(mApp, "errorreport");
		request.addParameter("error", error);
		
		try {
			String jsonString = request.execute();
						
			JSONObject json = new JSONObject(jsonString);
			if (!json.has(ERROR) || json.isNull(ERROR)) {
				success = true;
			}
		} catch (Exception e) {
			
		}
			
		return success;
	}
	
	/**
	 * Asks the server to end the session and checks only for an error. The app's own login state
	 * is not changed here.
	 */
	public void logoutUser() throws ZalneviaServerException, ServiceException {
		String jsonString;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mApp, "logout");
			
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ServiceException(ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED,
					e.getMessage());
		}
		try {
			JSONObject json = new JSONObject(jsonString);

			/// Check for server exceptions
			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson.optInt("code"),
						errorJson.optString("message"));
			}
		} catch (JSONException e) {
			throw new ServiceException(ServiceException.ERROR_CODE_INVALID_JSON_FORMAT,
					e.getMessage());
		}
	}
	
	/**
	 * Short registration with name, email and password sent as given. Unlike updateUserData, it
	 * uses the "name" key and sends no login type and no hashed password. Returns the session user
	 * from the reply, or null.
	 */
	public UserLoginInfo registerUser(String name, String email, String password) throws ZalneviaServerException, ServiceException {
		String jsonString;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mApp, "registerUser");
			request.addParameter("name", name);
			request.addParameter(EMAIL_PARAMETER, email);
			request.addParameter(PASSWORD_PARAMETER, password);
			
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ServiceException(ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e.getMessage());
		}
		try {
			JSONObject json = new JSONObject(jsonString);

			/// Check for server exceptions
			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson.optInt("code"),
						errorJson.optString("message"));
			}
			return parseJsonUserLoginInfoFromResponse(json);
		} catch (JSONException e) {
			throw new ServiceException(ServiceException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}
	}
	
	/**
	 * Sends the user name or email under the username key. Returns the server's message, or an
	 * empty string when the reply has none.
	 */
	public String resetPassword(String usernameOrEmail) throws ZalneviaServerException, ServiceException {
		String jsonString;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mApp, "sendLostPassword");
			request.addParameter(USERNAME_PARAMETER, usernameOrEmail);
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ServiceException(ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED,
					e.getMessage());
		}
		try {
			JSONObject json = new JSONObject(jsonString);

			/// Check for server exceptions
			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson.optInt("code"), errorJson.optString("message"));
			} else {
				return json.optString("message");
			}
		} catch (JSONException e) {
			throw new ServiceException(ServiceException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}
	}
	
	/**
	 * Get the issues of a publication
	 * 
	 * @param publicationIdentifier
	 * @return
	 * @throws ZalneviaServerException
	 * @throws ServiceException
	 */
	public Publication getIssues(String publicationIdentifier,
			TDate startDate, TDate endDate, int limit, boolean isPriceGroupId, boolean toc)
			throws ZalneviaServerException, ServiceException {

		// Requests issues/<publicationIdentifier> and sends only the filters that are set: dates
		// via TDate.toString, toc as "2", pg as "1", and limit only when positive. The reply's
		// publication object is required. Its text fields become empty when missing or null, and
		// category, subCategories, issues and lastIssue are all optional.
		String jsonString;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(
					mApp,
					new StringBuilder("issues/").append(publicationIdentifier)
							.toString());
			
			if (startDate != null) {
				request.addParameter(START_DATE_PARAMETER, startDate.toString());
			}
			if (endDate != null) {
				request.addParameter(END_DATE_PARAMETER, endDate.toString());
			}
			if (toc) {
				request.addParameter(TOC_PARAMETER, "2");
			}
			if (isPriceGroupId) {
				request.addParameter(PRICE_GROUP_PARAMETER, "1");
			}
			if (limit > 0) {
				request.addParameter(LIMIT_PARAMETER, Integer.toString(limit));
			}
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ServiceException(
					ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e
							.getMessage());
		}
		try {
			JSONObject json = new JSONObject(jsonString);
			checkBanned(json);
			/// Check for server exceptions
			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson.optInt("code"),
						errorJson.optString("message"));
			}
			
			String thumbnailUrlBase = json.optString("thumbnailUrl");
			// The session is refreshed before the publication is parsed, so a later JSONException
			// still leaves the login state updated from this reply.
			invalidateSession(json);
			
			Publication publication = new Publication();
			JSONObject publicationJson = json.getJSONObject("publication");
			publication.setDescription((publicationJson.isNull("description")) ? "" : publicationJson
							.optString("description"));
			publication.setTitle((publicationJson.isNull("title")) ? "" : publicationJson
							.optString("title"));
			publication.setLocale((publicationJson.isNull("locale")) ? "" : publicationJson
							.optString("locale"));
			publication.setConsumable(publicationJson.optBoolean("consumable"));
			publication.setName((publicationJson.isNull("name")) ? "" : publicationJson
					.optString("name"));
			if (!publicationJson.isNull("category")) {
				JSONObject catJson = publicationJson.getJSONObject("category");
				publication.setCategory(new Category(catJson.optString("identifier"),
								catJson.optString("name"), catJson
										.optString("key")));
			}
			int ii;
			if (!publicationJson.isNull("subCategories")) {
				JSONArray scatsJson = publicationJson.getJSONArray("subCategories");
				for (ii = 0; ii < scatsJson.length(); ii++) {
					JSONObject scatJson = scatsJson.getJSONObject(ii);
					SubCategory subCategory = new SubCategory(scatJson
									.optString("identifier"), scatJson
									.optString("name"), scatJson
									.optString("key"));
					publication.addSubcategorie(subCategory);
				}
			}
			/// Issues
			if (!publicationJson.isNull("issues")) {
				// Issues are added in the order the server lists them.
				JSONArray issuesJson = publicationJson.getJSONArray("issues");
				Issue issue = null;
				for (ii = 0; ii < issuesJson.length(); ii++) {
					issue = parseIssueJson(issuesJson.getJSONObject(ii), thumbnailUrlBase);
					if (issue != null) {
						publication.addIssue(issue);
					}
				}
			}
			/// Last issue
			if (!publicationJson.isNull("lastIssue")) {
				Issue lastIssue = parseIssueJson(publicationJson.getJSONObject("lastIssue"), thumbnailUrlBase);
				if (lastIssue != null) {
					publication.setLastIssue(lastIssue);
				}
			}

			return publication;
		} catch (JSONException e) {
			throw new ServiceException(
					ServiceException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}
	}
	
	/**
	 * Get last issues
	 * 
	 * @param publicationIdentifier
	 * @return
	 * @throws ZalneviaServerException
	 * @throws ServiceException
	 */
	public Publication getLastIssues(String publicationIdentifier,
			TDate endDate) throws ZalneviaServerException, ServiceException {

		// Convenience form that sends neither the price group nor the toc parameter.
		return getLastIssues(publicationIdentifier, endDate, false, false);
	}

	/**
	 * Handles the reply the same way as getIssues, but calls lastissues/<id>. Its only optional
	 * filters are endDate, toc as "2" and pg as "1"; no start date or limit is sent.
	 */
	public Publication getLastIssues(String publicationIdentifier,
			TDate endDate, boolean isPriceGroupId, boolean toc)
			throws ZalneviaServerException, ServiceException {

		String jsonString;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(
					mApp,
					new StringBuilder("lastissues/").append(
							publicationIdentifier).toString());
			
			if (endDate != null) {
				request.addParameter(END_DATE_PARAMETER, endDate.toString());
			}
			if (toc) {
				request.addParameter(TOC_PARAMETER, "2");
			}
			if (isPriceGroupId) {
				request.addParameter(PRICE_GROUP_PARAMETER, "1");
			}
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ServiceException(
					ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e
							.getMessage());
		}
		try {
			JSONObject json = new JSONObject(jsonString);
			checkBanned(json);
			/// Check for server exceptions
			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson.optInt("code"),
						errorJson.optString("message"));
			}
			
			String thumbnailUrlBase = json.optString("thumbnailUrl");
			invalidateSession(json);

			Publication publication = new Publication();
			JSONObject publicationJson = json.getJSONObject("publication");
			publication.setDescription((publicationJson.isNull("description")) ? ""
							: publicationJson.optString("description"));
			publication.setTitle((publicationJson.isNull("title")) ? ""
							: publicationJson.optString("title"));
			publication.setLocale((publicationJson.isNull("locale")) ? ""
							: publicationJson.optString("locale"));
			publication.setConsumable(publicationJson.optBoolean("consumable"));
			publication.setName((publicationJson.isNull("name")) ? ""
					: publicationJson.optString("name"));
			if (!publicationJson.isNull("category")) {
				JSONObject catJson = publicationJson.getJSONObject("category");
				publication.setCategory(new Category(catJson
						.optString("identifier"), catJson.optString("name"),
						catJson.optString("key")));
			}
			int ii;
			if (!publicationJson.isNull("subCategories")) {
				JSONArray scatsJson = publicationJson.getJSONArray("subCategories");
				for (ii = 0; ii < scatsJson.length(); ii++) {
					JSONObject scatJson = scatsJson.getJSONObject(ii);
					SubCategory subCategory = new SubCategory(scatJson
									.optString("identifier"), scatJson
							.optString("name"), scatJson.optString("key"));
					publication.addSubcategorie(subCategory);
				}
			}
			/// Issues
			if (!publicationJson.isNull("issues")) {
				JSONArray issuesJson = publicationJson.getJSONArray("issues");
				Issue issue = null;
				for (ii = 0; ii < issuesJson.length(); ii++) {
					issue = parseIssueJson(issuesJson.getJSONObject(ii), thumbnailUrlBase);
					if (issue != null) {
						publication.addIssue(issue);
					}
				}
			}
			/// Last issue
			if (!publicationJson.isNull("lastIssue")) {
				Issue lastIssue = parseIssueJson(publicationJson.getJSONObject("lastIssue"), thumbnailUrlBase);
				if (lastIssue != null) {
					publication.setLastIssue(lastIssue);
				}
			}

			return publication;
		} catch (JSONException e) {
			throw new ServiceException(
					ServiceException.ERROR_CODE_INVALID_JSON_FORMAT, e
							.getMessage());
		}
	}
	
	/**
	 * Get one issue
	 * 
	 * @param publicationId
	 * @param issueId
	 * @return Issue
	 * @throws ZalneviaServerException
	 * @throws ServiceException
	 */
	public Issue getIssue(String publicationId, int issueId, boolean toc)
			throws ZalneviaServerException, ServiceException {

		// Fetches a single issue from content/<publicationId>/<issueId>. The reply must contain an
		// issue object, and its pages get the reply's thumbnailUrl base.
		String jsonString;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(
					mApp,
					new StringBuilder("content/").append(publicationId).append('/').append(issueId).toString());
			
			if (toc) {
				request.addParameter(TOC_PARAMETER, "1");
			}
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ServiceException(
					ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e
							.getMessage());
		}
		try {
			JSONObject json = new JSONObject(jsonString);
			checkBanned(json);
			/// Check for server exceptions
			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson.optInt("code"),
						errorJson.optString("message"));
			}
			
			String thumbnailUrlBase = json.optString("thumbnailUrl");
			invalidateSession(json);

			JSONObject issueJson = json.getJSONObject("issue");
			if (issueJson == null) {
				return null;
			}
			return parseIssueJson(issueJson, thumbnailUrlBase);
		} catch (JSONException e) {
			throw new ServiceException(
					ServiceException.ERROR_CODE_INVALID_JSON_FORMAT, e
							.getMessage());
		}
	}
	
	/**
	 * Returns the pending gifts for the current session, after refreshing login state from the
	 * same reply. parseGiftsJson defines which fields are required.
	 */
	public ArrayList<Gift> checkGifts() throws ZalneviaServerException, ServiceException {
		String jsonString;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(
					mApp, "checkgift");
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ServiceException(
					ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e
							.getMessage());
		}
		try {
			JSONObject json = new JSONObject(jsonString);

			/// Check for server exceptions
			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson
						.optInt("code"), errorJson.optString("message"));
			}

			invalidateSession(json);
			return parseGiftsJson(json);
		} catch (JSONException e) {
			throw new ServiceException(
					ServiceException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}
	}
	
	/**
	 * Sends an issue as a gift to an email address. The issue id is a string here, whereas
	 * proccesGift takes an int. Nothing is returned on success; only errors are signalled.
	 */
	public void sendGift(String email, String issueId) throws ZalneviaServerException, ServiceException {
		String jsonString;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(
					mApp, "sendgift");
			
			request.addParameter(GIFT_ISSUE_ID_PARAMETER, issueId);
			request.addParameter(GIFT_EMAIL_PARAMETER, email);
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ServiceException(
					ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e
							.getMessage());
		}
		try {
			JSONObject json = new JSONObject(jsonString);

			/// Check for server exceptions
			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson
						.optInt("code"), errorJson.optString("message"));
			}
		} catch (JSONException e) {
			throw new ServiceException(
					ServiceException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}
	}
	
	/**
	 * Accepts or declines a gift, sending action as given under the accept key. Unlike the other
	 * calls, everything runs in one try, so a network failure, an unparsable reply and a server
	 * error all surface as ServiceException with ERROR_CODE_REQUEST_TO_SERVER_FAILED, and the
	 * server's code is lost.
	 */
	public void proccesGift(String giftId, int issueId, String action) throws ZalneviaServerException, ServiceException {
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mApp, "processgift");
			request.addParameter(GIFT_GIFT_ID_PARAMETER, giftId);
			request.addParameter(GIFT_ACCEPT_PARAMETER, action);
			request.addParameter(GIFT_ISSUE_ID_PARAMETER, Integer.toString(issueId));
			
			String jsonString = request.execute();
			JSONObject json = new JSONObject(jsonString);
			// A missing error key or a JSON null value counts as success. Any other value throws a
			// bare Exception, and its null message becomes the ServiceException message.
			if (!json.isNull(ERROR)) {
				throw new Exception();
			}
		} catch (Exception e) {
			throw new ServiceException(ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e.getMessage());
		}
	}
	
	/**
	 * The gifts array is required. Each gift needs sender, id and created strings, plus an issue
	 * object with title, date, publicationTitle and publication strings, an int id, and a
	 * thumbnail whose urls array has at least one entry. Any missing piece throws JSONException,
	 * which checkGifts reports as ERROR_CODE_INVALID_JSON_FORMAT for the whole list.
	 */
	private ArrayList<Gift> parseGiftsJson(JSONObject json) throws JSONException {
		ArrayList<Gift> gifts = new ArrayList<Gift>();
		JSONArray gifts_array = json.getJSONArray("gifts");
		for (int i = 0; i < gifts_array.length(); i++) {
			JSONObject gift_json = gifts_array.getJSONObject(i);
			Gift gift = new Gift();

			// Sender, gift id and creation date are kept as the server's strings; only the issue
			// id is read as an int.
			gift.setSender(gift_json.getString("sender"));
			gift.setGiftId(gift_json.getString("id"));
			gift.setGiftDate(gift_json.getString("created"));

			JSONObject issue = gift_json.getJSONObject("issue");

			gift.setIssueTitle(issue.getString("title"));
			// Only the first URL of the issue thumbnail is kept.
			gift.setIssueThumbnail(issue.getJSONObject("thumbnail")
					.getJSONArray("urls").getString(0));
			gift.setIssueDate(issue.getString("date"));
			gift.setPublicationTitle(issue.getString("publicationTitle"));
			gift.setIssueId(issue.getInt("id"));
			gift.setPublicationId(issue.getString("publication"));
			gifts.add(gift);
		}
		return gifts;
	}
	
	/**
	 * Returns the server's nonce string. A reply without nonce fails as ServiceException with
	 * ERROR_CODE_INVALID_JSON_FORMAT, not as ERROR_RETRIEVING_NONCE.
	 */
	public String getNonce() throws ZalneviaServerException, ServiceException {
		String jsonString;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mApp, "getNonce");
			jsonString = request.execute();
		} catch (Exception e) {
			throw new ServiceException(ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED,
					e.getMessage());
		}
		
		try {
			JSONObject json = new JSONObject(jsonString);

			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson.optInt("code"), errorJson.optString("message"));
			}
			
			return json.getString("nonce");
		} catch (JSONException e) {
			throw new ServiceException(ServiceException.ERROR_CODE_INVALID_JSON_FORMAT,
					e.getMessage());
		}
	}
	
	/**
	 * Sends a purchase's signature and signed data to validateGPurchase, and returns normally only
	 * when the reply has no error. Unlike the other calls, it declares only
	 * ZalneviaServerException. URI, IO and JSON failures become ERROR_BILLING with the cause's
	 * localized message, while server errors keep their own code.
	 */
	public void validatePurchase(String signature, String signedData) throws ZalneviaServerException {
		String responseString;
		try {
			ZalneviaHttpRequest request = new ZalneviaHttpRequest(mApp, "validateGPurchase");
			request.addParameter(SIGNATURE, signature);
			// signedData is turned into bytes with the platform default charset and encoded with
			// Base64.DEFAULT, which inserts line breaks and ends with a newline.
			String base64Signed = Base64.encodeToString(signedData.getBytes(), Base64.DEFAULT);
			request.addParameter(SIGNED_DATA, base64Signed);			
			responseString = request.execute();
		} catch (URISyntaxException e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_BILLING, e.getLocalizedMessage());
		} catch (IOException e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_BILLING, e.getLocalizedMessage());
		}
		
		try {
			JSONObject json = new JSONObject(responseString);

			/// Check for server exceptions
			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson.optInt("code"), errorJson.optString("message"));
			}
		} catch (JSONException e) {
			throw new ZalneviaServerException(ZalneviaServerException.ERROR_BILLING, e.getLocalizedMessage());
		}
	}
	
	/**
	 * Returns a notification as soon as the reply has a top-level url or message, before any error
	 * check or session refresh. Otherwise it checks for a server error, refreshes the session from
	 * the same reply and returns null, so null means there is nothing to show.
	 */
	public ZalneviaNotification getNotifications() throws ZalneviaServerException, ServiceException {
		String jsonString = null;
		try {
			ZalneviaHttpRequest request;
			request = new ZalneviaHttpRequest(mApp, "notifications");
			jsonString = request.execute();
			
			// Any exception in this block, including a reply that is not JSON, is logged at debug
			// level and reported as ERROR_CODE_REQUEST_TO_SERVER_FAILED.
			JSONObject json = new JSONObject(jsonString);
			if (json.has("url") || json.has("message")) {
				return new ZalneviaNotification(
						json.optInt("id"), 
						json.optString("created"),
						json.optString("url"),
						json.optBoolean("active"),
						json.optString("message"));
			}
		} catch (Exception e) {
			Log.d("ZalneviaServer", "Zalnevia REST exception", e);
			throw new ServiceException(ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED, e.getMessage());
		}

		try {
			// The reply is parsed again from the kept string, because the first JSONObject is
			// scoped to the block above.
			JSONObject json = new JSONObject(jsonString);

			/// Check for server exceptions
			if (json.has(ERROR) && !json.isNull(ERROR)) {
				JSONObject errorJson = json.getJSONObject(ERROR);
				throw new ZalneviaServerException(errorJson.optInt("code"), errorJson.optString("message"));
			}
			invalidateSession(json);
			return null;
			
		} catch (JSONException e) {
			throw new ServiceException(ServiceException.ERROR_CODE_INVALID_JSON_FORMAT, e.getMessage());
		}
	}

	/**
	 * Makes the same livenews request and returns the same raw, unchecked JSON as deloRss; only
	 * the log tag differs.
	 */
	public JSONObject slovenskeNoviceRss(String publicationIdentifier, int limit) throws ServiceException, ZalneviaServerException {
		ZalneviaHttpRequest request = new ZalneviaHttpRequest(mApp, "livenews");
		
		request.addParameter(PUBLICATION_PARAMETER, publicationIdentifier);
		request.addParameter(LIMIT_PARAMETER, Integer.toString(limit));
		
		String jsonString;
		try {
			jsonString = request.execute();
			Log.i("delo_slovenskenovice", "" + jsonString);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceException(ServiceException.ERROR_CODE_REQUEST_TO_SERVER_FAILED,
					e.getMessage());
		}
		
		try {
			return new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ServiceException(ServiceException.ERROR_CODE_INVALID_JSON_FORMAT,
					e.getMessage());
		}
		
	}
	
	/**
	 * Base of both exception types, carrying a numeric code and a message. The message is kept in
	 * its own field and not passed to Exception, so getMessage returns null and callers should
	 * read getErrorMessage. The message can be replaced later; the code cannot.
	 */
	public static class ZalneviaException extends Exception {	
		private static final long serialVersionUID = 1L;
		
		private final int mErrorCode;
		private String mErrorMessage;
		
		public ZalneviaException(int errorCode, String errorMessage) {
			this.mErrorCode = errorCode;
			this.mErrorMessage = errorMessage;
		}
		
		public int getErrorCode() {
			return this.mErrorCode;
		}
		
		public String getErrorMessage() {
			return this.mErrorMessage;
		}
		
		public void setErrorMessage(String errorMessage) {
			this.mErrorMessage = errorMessage;
		}
	}
	
	public static class ServiceException extends ZalneviaException {
		/**
		 * ServiceException codes start at 1000 and describe the client-side failure.
		 * Server-reported codes come through ZalneviaServerException.
		 */
		public static final int ERROR_CODE_REQUEST_TO_SERVER_FAILED = 1000;
		public static final int ERROR_CODE_INVALID_JSON_FORMAT = 1001;
		public static final int ERROR_CODE_UNSUPPORTED_PASSWORD_ENCRYPTION = 1002;
		
		private static final long serialVersionUID = 1L;
		
		public ServiceException(int errorCode, String errorMessage) {
			super(errorCode, errorMessage);
		}		
	}
	
	/**
	 * Result holder for calls that report a message. The one-argument constructor leaves the
	 * message null, and both fields stay mutable.
	 */
	public static class MessageResponse {
		private boolean mSuccess;
		private String mMessage;
		
		public MessageResponse(boolean success) {
			this(success, null);
		}
		
		public MessageResponse(boolean success, String message) {
			this.mSuccess = success;
			this.mMessage = message;
		}
		
		public boolean isSuccess() {
			return this.mSuccess;
		}
		
		public void setSuccess(boolean success) {
			this.mSuccess = success;
		}
		
		public String getMessage() {
			return this.mMessage;
		}
		
		public void setMessage(String message) {
			this.mMessage = message;
		}
	}
	
	/**
	 * Carries the codes sent by the server in its error object, plus a few client-set codes. Codes
	 * are not unique: 2 is both ERROR_CODE_CANNOT_SEND_GIFT_TO_YOURSELF and
	 * ERROR_SERVER_EXCEPTION_INVALID_PARAMETER, so its meaning depends on the call that threw.
	 */
	public static class ZalneviaServerException extends ZalneviaException {
		public static final int ERROR_CODE_CANNOT_SEND_GIFT_TO_YOURSELF = 2;
		public static final int ERROR_CODE_ALL_GIFTS_SENT = 16;
		public static final int ERROR_SERVER_EXCEPTION_SERVER_ERROR = 1;
		public static final int ERROR_SERVER_EXCEPTION_INVALID_PARAMETER = 2;
		public static final int ERROR_SERVER_EXCEPTION_NOT_LOGGEDIN = 3;
		public static final int ERROR_SERVER_EXCEPTION_INVALIDCREDENTIALS = 5;
		public static final int ERROR_SERVER_EXCEPTION_CANNOT_SUBSCRIBE = 9;
		public static final int ERROR_SERVER_EXCEPTION_SUBSCRIPTION_ACTIVE = 8;
		public static final int ERROR_SERVER_EXCEPTION_PAYMENT_REQUIRED = 11;
		/**
		 * Also raised locally by checkBanned when a reply sets banned to true.
		 */
		public static final int ERROR_SERVER_EXCEPTION_DEVICE_BANNED = 15;
		
		/**
		 * Client-side codes in the 1000 range. ERROR_RETRIEVING_NONCE has the same value as
		 * ServiceException.ERROR_CODE_UNSUPPORTED_PASSWORD_ENCRYPTION, so callers must check the
		 * exception type, not only the number. In this class, validatePurchase raises
		 * ERROR_BILLING.
		 */
		public static final int ERROR_RETRIEVING_NONCE = 1002;
		public static final int ERROR_BILLING = 1003;
		
		private static final long serialVersionUID = 1L;
		
		public ZalneviaServerException(int errorCode, String errorMessage) {
			super(errorCode, errorMessage);
		}
	}
}
