/*
 * Holds one user record that Gson reads from or writes to JSON, with no logic of its own. Every
 * field carries @Expose and a @SerializedName equal to its own name, so each JSON key maps to the
 * field of the same spelling. Every getter returns the stored reference and every setter replaces
 * it without checks. All fields use boxed or Object types, so a key missing from the input, or set
 * to JSON null, leaves the field null. Nested objects go to Identifier, CursorMovement and
 * Status_; Object-typed keys keep whatever generic value Gson builds.
 */
package com.soldavan.player.twitter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * No constructor is declared, so Gson can build instances through the implicit no-arg constructor,
 * and every field starts as null until JSON or a setter fills it.
 */
public class User {

	@Expose
	@SerializedName("ID")
	private Object ID;
	@Expose
	@SerializedName("UserID")
	private Object UserID;
	@Expose
	@SerializedName("ScreenName")
	private Object ScreenName;
	@Expose
	@SerializedName("Identifier")
	private Identifier Identifier;
	@Expose
	@SerializedName("Page")
	private Integer Page;
	@Expose
	@SerializedName("PerPage")
	private Integer PerPage;
	@Expose
	@SerializedName("Count")
	private Integer Count;
	@Expose
	@SerializedName("Cursor")
	private Object Cursor;
	@Expose
	@SerializedName("Slug")
	private Object Slug;
	@Expose
	@SerializedName("Query")
	private Object Query;
	@Expose
	@SerializedName("IncludeEntities")
	private Boolean IncludeEntities;
	@Expose
	@SerializedName("SkipStatus")
	private Boolean SkipStatus;
	@Expose
	@SerializedName("ImageSize")
	private String ImageSize;
	@Expose
	@SerializedName("CursorMovement")
	private CursorMovement CursorMovement;
	@Expose
	@SerializedName("Name")
	private String Name;
	@Expose
	@SerializedName("Location")
	private String Location;
	@Expose
	@SerializedName("Description")
	private String Description;
	@Expose
	@SerializedName("ProfileImageUrl")
	private String ProfileImageUrl;
	@Expose
	@SerializedName("ProfileImageUrlHttps")
	private String ProfileImageUrlHttps;
	@Expose
	@SerializedName("DefaultProfileImage")
	private Boolean DefaultProfileImage;
	@Expose
	@SerializedName("Url")
	private String Url;
	@Expose
	@SerializedName("DefaultProfile")
	private Boolean DefaultProfile;
	@Expose
	@SerializedName("Protected")
	private Boolean Protected;
	@Expose
	@SerializedName("FollowersCount")
	private Integer FollowersCount;
	@Expose
	@SerializedName("ProfileBackgroundColor")
	private String ProfileBackgroundColor;
	@Expose
	@SerializedName("ProfileTextColor")
	private String ProfileTextColor;
	@Expose
	@SerializedName("ProfileLinkColor")
	private String ProfileLinkColor;
	@Expose
	@SerializedName("ProfileSidebarFillColor")
	private String ProfileSidebarFillColor;
	@Expose
	@SerializedName("ProfileSidebarBorderColor")
	private String ProfileSidebarBorderColor;
	@Expose
	@SerializedName("FriendsCount")
	private Integer FriendsCount;
	@Expose
	@SerializedName("CreatedAt")
	private String CreatedAt;
	@Expose
	@SerializedName("FavoritesCount")
	private Integer FavoritesCount;
	@Expose
	@SerializedName("UtcOffset")
	private Integer UtcOffset;
	@Expose
	@SerializedName("TimeZone")
	private String TimeZone;
	@Expose
	@SerializedName("ProfileBackgroundImageUrl")
	private String ProfileBackgroundImageUrl;
	@Expose
	@SerializedName("ProfileBackgroundImageUrlHttps")
	private String ProfileBackgroundImageUrlHttps;
	@Expose
	@SerializedName("ProfileBackgroundTile")
	private Boolean ProfileBackgroundTile;
	@Expose
	@SerializedName("ProfileUseBackgroundImage")
	private Boolean ProfileUseBackgroundImage;
	@Expose
	@SerializedName("StatusesCount")
	private Integer StatusesCount;
	@Expose
	@SerializedName("Notifications")
	private Boolean Notifications;
	@Expose
	@SerializedName("GeoEnabled")
	private Boolean GeoEnabled;
	@Expose
	@SerializedName("Verified")
	private Boolean Verified;
	@Expose
	@SerializedName("ContributorsEnabled")
	private Boolean ContributorsEnabled;
	@Expose
	@SerializedName("IsTranslator")
	private Boolean IsTranslator;
	@Expose
	@SerializedName("Following")
	private Boolean Following;
	@Expose
	@SerializedName("Status")
	private Status_ Status;
	@Expose
	@SerializedName("Categories")
	private Object Categories;
	@Expose
	@SerializedName("Lang")
	private Object Lang;
	@Expose
	@SerializedName("LangResponse")
	private String LangResponse;
	@Expose
	@SerializedName("ShowAllInlineMedia")
	private Boolean ShowAllInlineMedia;
	@Expose
	@SerializedName("ListedCount")
	private Integer ListedCount;
	@Expose
	@SerializedName("FollowRequestSent")
	private Boolean FollowRequestSent;
	@Expose
	@SerializedName("ProfileImage")
	private Object ProfileImage;
	@Expose
	@SerializedName("ProfileBannerUrl")
	private Object ProfileBannerUrl;
	@Expose
	@SerializedName("BannerSizes")
	private Object BannerSizes;
	@Expose
	@SerializedName("Type")
	private String Type;
	
	
	public String getType() {
		// Returns null when the input had no Type key.
		return Type;
	}
	public void setType(String type) {
		// Because the parameter name differs in case from the field, this.Type and plain Type name
		// the same field here.
		this.Type = type;
	}
	public Object getID() {
		// Returns the raw Object; callers must test with instanceof before treating it as a number
		// or string.
		return ID;
	}
	public void setID(Object iD) {
		// The parameter is spelled iD so it differs from the field ID; a parameter spelled ID
		// would shadow the field and turn this into a self-assignment.
		ID = iD;
	}
	public Object getUserID() {
		return UserID;
	}
	public void setUserID(Object userID) {
		UserID = userID;
	}
	public Object getScreenName() {
		return ScreenName;
	}
	public void setScreenName(Object screenName) {
		ScreenName = screenName;
	}
	public Identifier getIdentifier() {
		// Returns the stored Identifier itself, so changes made through the returned object are
		// visible through this User.
		return Identifier;
	}
	public void setIdentifier(Identifier identifier) {
		Identifier = identifier;
	}
	public Integer getPage() {
		// Returns the boxed value; comparing two Integer values with == compares references, so
		// use equals or unbox after a null check.
		return Page;
	}
	public void setPage(Integer page) {
		Page = page;
	}
	public Integer getPerPage() {
		return PerPage;
	}
	public void setPerPage(Integer perPage) {
		PerPage = perPage;
	}
	public Integer getCount() {
		return Count;
	}
	public void setCount(Integer count) {
		Count = count;
	}
	public Object getCursor() {
		return Cursor;
	}
	public void setCursor(Object cursor) {
		Cursor = cursor;
	}
	public Object getSlug() {
		return Slug;
	}
	public void setSlug(Object slug) {
		Slug = slug;
	}
	public Object getQuery() {
		return Query;
	}
	public void setQuery(Object query) {
		Query = query;
	}
	public Boolean getIncludeEntities() {
		return IncludeEntities;
	}
	public void setIncludeEntities(Boolean includeEntities) {
		IncludeEntities = includeEntities;
	}
	public Boolean getSkipStatus() {
		return SkipStatus;
	}
	public void setSkipStatus(Boolean skipStatus) {
		SkipStatus = skipStatus;
	}
	public String getImageSize() {
		return ImageSize;
	}
	public void setImageSize(String imageSize) {
		ImageSize = imageSize;
	}
	public CursorMovement getCursorMovement() {
		return CursorMovement;
	}
	public void setCursorMovement(CursorMovement cursorMovement) {
		// Accepts null, which clears the cursor movement; Gson then omits the key on output unless
		// serializeNulls is enabled.
		CursorMovement = cursorMovement;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getLocation() {
		return Location;
	}
	public void setLocation(String location) {
		Location = location;
	}
	public String getDescription() {
		return Description;
	}
	public void setDescription(String description) {
		Description = description;
	}
	public String getProfileImageUrl() {
		return ProfileImageUrl;
	}
	public void setProfileImageUrl(String profileImageUrl) {
		ProfileImageUrl = profileImageUrl;
	}
	public String getProfileImageUrlHttps() {
		return ProfileImageUrlHttps;
	}
	public void setProfileImageUrlHttps(String profileImageUrlHttps) {
		ProfileImageUrlHttps = profileImageUrlHttps;
	}
	public Boolean getDefaultProfileImage() {
		return DefaultProfileImage;
	}
	public void setDefaultProfileImage(Boolean defaultProfileImage) {
		DefaultProfileImage = defaultProfileImage;
	}
	public String getUrl() {
		return Url;
	}
	public void setUrl(String url) {
		Url = url;
	}
	public Boolean getDefaultProfile() {
		return DefaultProfile;
	}
	public void setDefaultProfile(Boolean defaultProfile) {
		DefaultProfile = defaultProfile;
	}
	public Boolean getProtected() {
		// Unboxing this result in an if or boolean expression throws NullPointerException when the
		// JSON had no Protected key.
		return Protected;
	}
	/**
	 * The parameter uses a leading underscore because protected is a reserved word and cannot be a
	 * parameter name.
	 */
	public void setProtected(Boolean _protected) {
		Protected = _protected;
	}
	public Integer getFollowersCount() {
		return FollowersCount;
	}
	public void setFollowersCount(Integer followersCount) {
		FollowersCount = followersCount;
	}
	public String getProfileBackgroundColor() {
		return ProfileBackgroundColor;
	}
	public void setProfileBackgroundColor(String profileBackgroundColor) {
		ProfileBackgroundColor = profileBackgroundColor;
	}
	public String getProfileTextColor() {
		return ProfileTextColor;
	}
	public void setProfileTextColor(String profileTextColor) {
		ProfileTextColor = profileTextColor;
	}
	public String getProfileLinkColor() {
		return ProfileLinkColor;
	}
	public void setProfileLinkColor(String profileLinkColor) {
		ProfileLinkColor = profileLinkColor;
	}
	public String getProfileSidebarFillColor() {
		return ProfileSidebarFillColor;
	}
	public void setProfileSidebarFillColor(String profileSidebarFillColor) {
		ProfileSidebarFillColor = profileSidebarFillColor;
	}
	public String getProfileSidebarBorderColor() {
		return ProfileSidebarBorderColor;
	}
	public void setProfileSidebarBorderColor(String profileSidebarBorderColor) {
		ProfileSidebarBorderColor = profileSidebarBorderColor;
	}
	public Integer getFriendsCount() {
		return FriendsCount;
	}
	public void setFriendsCount(Integer friendsCount) {
		FriendsCount = friendsCount;
	}
	/**
	 * Gives back exactly the text from the JSON; parse it elsewhere if a date value is needed.
	 */
	public String getCreatedAt() {
		return CreatedAt;
	}
	public void setCreatedAt(String createdAt) {
		CreatedAt = createdAt;
	}
	public Integer getFavoritesCount() {
		return FavoritesCount;
	}
	public void setFavoritesCount(Integer favoritesCount) {
		FavoritesCount = favoritesCount;
	}
	public Integer getUtcOffset() {
		return UtcOffset;
	}
	public void setUtcOffset(Integer utcOffset) {
		UtcOffset = utcOffset;
	}
	public String getTimeZone() {
		return TimeZone;
	}
	public void setTimeZone(String timeZone) {
		TimeZone = timeZone;
	}
	public String getProfileBackgroundImageUrl() {
		return ProfileBackgroundImageUrl;
	}
	public void setProfileBackgroundImageUrl(String profileBackgroundImageUrl) {
		ProfileBackgroundImageUrl = profileBackgroundImageUrl;
	}
	public String getProfileBackgroundImageUrlHttps() {
		return ProfileBackgroundImageUrlHttps;
	}
	public void setProfileBackgroundImageUrlHttps(
			String profileBackgroundImageUrlHttps) {
		ProfileBackgroundImageUrlHttps = profileBackgroundImageUrlHttps;
	}
	public Boolean getProfileBackgroundTile() {
		return ProfileBackgroundTile;
	}
	public void setProfileBackgroundTile(Boolean profileBackgroundTile) {
		ProfileBackgroundTile = profileBackgroundTile;
	}
	public Boolean getProfileUseBackgroundImage() {
		return ProfileUseBackgroundImage;
	}
	public void setProfileUseBackgroundImage(Boolean profileUseBackgroundImage) {
		ProfileUseBackgroundImage = profileUseBackgroundImage;
	}
	public Integer getStatusesCount() {
		return StatusesCount;
	}
	public void setStatusesCount(Integer statusesCount) {
		StatusesCount = statusesCount;
	}
	public Boolean getNotifications() {
		return Notifications;
	}
	public void setNotifications(Boolean notifications) {
		Notifications = notifications;
	}
	public Boolean getGeoEnabled() {
		return GeoEnabled;
	}
	public void setGeoEnabled(Boolean geoEnabled) {
		GeoEnabled = geoEnabled;
	}
	public Boolean getVerified() {
		return Verified;
	}
	public void setVerified(Boolean verified) {
		Verified = verified;
	}
	public Boolean getContributorsEnabled() {
		return ContributorsEnabled;
	}
	public void setContributorsEnabled(Boolean contributorsEnabled) {
		ContributorsEnabled = contributorsEnabled;
	}
	public Boolean getIsTranslator() {
		return IsTranslator;
	}
	public void setIsTranslator(Boolean isTranslator) {
		IsTranslator = isTranslator;
	}
	public Boolean getFollowing() {
		return Following;
	}
	public void setFollowing(Boolean following) {
		Following = following;
	}
	public Status_ getStatus() {
		// Returns the shared Status_ reference, not a copy, so mutating it changes this User's
		// state.
		return Status;
	}
	/**
	 * Replaces the whole nested Status_ object; passing null clears it.
	 */
	public void setStatus(Status_ status) {
		Status = status;
	}
	public Object getCategories() {
		// The result is whatever generic value Gson built for the key, often a List or Map, or
		// null when absent.
		return Categories;
	}
	public void setCategories(Object categories) {
		Categories = categories;
	}
	public Object getLang() {
		return Lang;
	}
	public void setLang(Object lang) {
		Lang = lang;
	}
	public String getLangResponse() {
		return LangResponse;
	}
	public void setLangResponse(String langResponse) {
		LangResponse = langResponse;
	}
	public Boolean getShowAllInlineMedia() {
		return ShowAllInlineMedia;
	}
	public void setShowAllInlineMedia(Boolean showAllInlineMedia) {
		ShowAllInlineMedia = showAllInlineMedia;
	}
	public Integer getListedCount() {
		return ListedCount;
	}
	public void setListedCount(Integer listedCount) {
		ListedCount = listedCount;
	}
	public Boolean getFollowRequestSent() {
		return FollowRequestSent;
	}
	public void setFollowRequestSent(Boolean followRequestSent) {
		FollowRequestSent = followRequestSent;
	}
	public Object getProfileImage() {
		// Object-typed like the other generic fields; its runtime type follows the JSON value, and
		// a JSON null leaves it null.
		return ProfileImage;
	}
	public void setProfileImage(Object profileImage) {
		ProfileImage = profileImage;
	}
	public Object getProfileBannerUrl() {
		return ProfileBannerUrl;
	}
	public void setProfileBannerUrl(Object profileBannerUrl) {
		ProfileBannerUrl = profileBannerUrl;
	}
	public Object getBannerSizes() {
		// Last generic field; like the others it can be a Map, List, String, Double, Boolean or
		// null depending on the input JSON.
		return BannerSizes;
	}
	public void setBannerSizes(Object bannerSizes) {
		BannerSizes = bannerSizes;
	}

}
