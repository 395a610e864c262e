package com.soldavan.player.twitter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Status_ {

    @Expose
    @SerializedName("EmbeddedStatus")
    private Object EmbeddedStatus;
    @Expose
    @SerializedName("CursorMovement")
    private Object CursorMovement;
    /**
     * Type is a String, so Gson also accepts a JSON number or boolean here and stores its text; 3
     * becomes "3". A JSON object or array in this slot fails the whole parse.
     */
    @Expose
    @SerializedName("Type")
    private String Type;
    /**
     * Fields typed Object take whatever JSON shape arrives. Gson turns objects into LinkedTreeMap,
     * arrays into ArrayList, numbers into Double and strings into String. An ID sent as 42 reads
     * back as 42.0, so callers must check the runtime type before casting.
     */
    @Expose
    @SerializedName("ID")
    private Object ID;
    @Expose
    @SerializedName("UserID")
    private Object UserID;
    @Expose
    @SerializedName("ScreenName")
    private Object ScreenName;
    /**
     * SinceID and MaxID are Long, as status ids run past int range; Count is Integer. Gson rejects
     * a fractional number or one past the field's range with a JsonSyntaxException that aborts the
     * whole parse.
     */
    @Expose
    @SerializedName("SinceID")
    private Long SinceID;
    @Expose
    @SerializedName("MaxID")
    private Long MaxID;
    @Expose
    @SerializedName("Count")
    private Integer Count;
    @Expose
    @SerializedName("Cursor")
    private Object Cursor;
    /**
     * The Boolean fields also accept JSON strings, which Gson passes through Boolean.parseBoolean.
     * "TRUE" gives true, and any other text, such as "yes" or "1", gives false.
     */
    @Expose
    @SerializedName("IncludeRetweets")
    private Boolean IncludeRetweets;
    @Expose
    @SerializedName("ExcludeReplies")
    private Boolean ExcludeReplies;
    @Expose
    @SerializedName("IncludeEntities")
    private Boolean IncludeEntities;
    @Expose
    @SerializedName("IncludeUserEntities")
    private Boolean IncludeUserEntities;
    @Expose
    @SerializedName("IncludeMyRetweet")
    private Boolean IncludeMyRetweet;
    @Expose
    @SerializedName("OEmbedUrl")
    private Object OEmbedUrl;
    @Expose
    @SerializedName("OEmbedMaxWidth")
    private Integer OEmbedMaxWidth;
    @Expose
    @SerializedName("OEmbedHideMedia")
    private Boolean OEmbedHideMedia;
    @Expose
    @SerializedName("OEmbedHideThread")
    private Boolean OEmbedHideThread;
    @Expose
    @SerializedName("OEmbedOmitScript")
    private Boolean OEmbedOmitScript;
    @Expose
    @SerializedName("OEmbedAlign")
    private String OEmbedAlign;
    @Expose
    @SerializedName("OEmbedRelated")
    private Object OEmbedRelated;
    @Expose
    @SerializedName("OEmbedLanguage")
    private Object OEmbedLanguage;
    /**
     * CreatedAt stays the raw string, with no date parsing or time zone handling, so its format is
     * whatever the source sent.
     */
    @Expose
    @SerializedName("CreatedAt")
    private String CreatedAt;
    @Expose
    @SerializedName("StatusID")
    private Object StatusID;
    @Expose
    @SerializedName("Text")
    private Object Text;
    @Expose
    @SerializedName("Source")
    private Object Source;
    @Expose
    @SerializedName("Truncated")
    private Boolean Truncated;
    @Expose
    @SerializedName("InReplyToStatusID")
    private Object InReplyToStatusID;
    @Expose
    @SerializedName("InReplyToUserID")
    private Object InReplyToUserID;
    /**
     * FavoriteCount is Object while RetweetCount is Integer. A count of 5 reads back as Double 5.0
     * here but as Integer 5 there, so code comparing the two must convert first.
     */
    @Expose
    @SerializedName("FavoriteCount")
    private Object FavoriteCount;
    @Expose
    @SerializedName("Favorited")
    private Boolean Favorited;
    @Expose
    @SerializedName("InReplyToScreenName")
    private Object InReplyToScreenName;
    /**
     * User, Entities, Place, RetweetedStatus and the other Object fields arrive as maps and lists
     * rather than model classes. Gson will not build UrlEntity instances for Entities, because the
     * field type gives it no class to use.
     */
    @Expose
    @SerializedName("User")
    private Object User;
    @Expose
    @SerializedName("Users")
    private Object Users;
    @Expose
    @SerializedName("Retweet")
    private Object Retweet;
    @Expose
    @SerializedName("Contributors")
    private Object Contributors;
    @Expose
    @SerializedName("Geo")
    private Object Geo;
    @Expose
    @SerializedName("Coordinates")
    private Object Coordinates;
    @Expose
    @SerializedName("Place")
    private Object Place;
    @Expose
    @SerializedName("Annotation")
    private Object Annotation;
    @Expose
    @SerializedName("Entities")
    private Object Entities;
    @Expose
    @SerializedName("TrimUser")
    private Boolean TrimUser;
    @Expose
    @SerializedName("IncludeContributorDetails")
    private Boolean IncludeContributorDetails;
    @Expose
    @SerializedName("RetweetCount")
    private Integer RetweetCount;
    @Expose
    @SerializedName("Retweeted")
    private Boolean Retweeted;
    @Expose
    @SerializedName("PossiblySensitive")
    private Boolean PossiblySensitive;
    @Expose
    @SerializedName("RetweetedStatus")
    private Object RetweetedStatus;
    @Expose
    @SerializedName("CurrentUserRetweet")
    private Integer CurrentUserRetweet;
    @Expose
    @SerializedName("Scopes")
    private Object Scopes;
    @Expose
    @SerializedName("WithheldCopyright")
    private Boolean WithheldCopyright;
    @Expose
    @SerializedName("WithheldInCountries")
    private Object WithheldInCountries;
    @Expose
    @SerializedName("WithheldScope")
    private Object WithheldScope;
    @Expose
    @SerializedName("MetaData")
    private Object MetaData;
    @Expose
    @SerializedName("Lang")
    private Object Lang;
    @Expose
    @SerializedName("FilterLevel")
    private String FilterLevel;

    /**
     * 
     * @return
     *     The Type
     */
    public String getType() {
        return Type;
    }

    /**
     * 
     * @param Type
     *     The Type
     */
    public void setType(String Type) {
        // Setters store the given reference as is, null included. Null fields are left out of
        // serialized JSON unless the Gson was built with serializeNulls().
        this.Type = Type;
    }

    /**
     * 
     * @return
     *     The ID
     */
    public Object getID() {
        return ID;
    }

    /**
     * 
     * @param ID
     *     The ID
     */
    public void setID(Object ID) {
        this.ID = ID;
    }

    /**
     * 
     * @return
     *     The UserID
     */
    public Object getUserID() {
        return UserID;
    }

    /**
     * 
     * @param UserID
     *     The UserID
     */
    public void setUserID(Object UserID) {
        this.UserID = UserID;
    }

    /**
     * 
     * @return
     *     The ScreenName
     */
    public Object getScreenName() {
        return ScreenName;
    }

    /**
     * 
     * @param ScreenName
     *     The ScreenName
     */
    public void setScreenName(Object ScreenName) {
        this.ScreenName = ScreenName;
    }

    /**
     * 
     * @return
     *     The SinceID
     */
    public Long getSinceID() {
        return SinceID;
    }

    /**
     * 
     * @param SinceID
     *     The SinceID
     */
    public void setSinceID(Long SinceID) {
        this.SinceID = SinceID;
    }

    /**
     * 
     * @return
     *     The MaxID
     */
    public Long getMaxID() {
        return MaxID;
    }

    /**
     * 
     * @param MaxID
     *     The MaxID
     */
    public void setMaxID(Long MaxID) {
        this.MaxID = MaxID;
    }

    /**
     * 
     * @return
     *     The Count
     */
    public Integer getCount() {
        return Count;
    }

    /**
     * 
     * @param Count
     *     The Count
     */
    public void setCount(Integer Count) {
        this.Count = Count;
    }

    /**
     * 
     * @return
     *     The Cursor
     */
    public Object getCursor() {
        return Cursor;
    }

    /**
     * 
     * @param Cursor
     *     The Cursor
     */
    public void setCursor(Object Cursor) {
        this.Cursor = Cursor;
    }

    /**
     * 
     * @return
     *     The IncludeRetweets
     */
    public Boolean getIncludeRetweets() {
        // Boolean getters return null when the key was missing or null. Testing the result
        // directly in an if, or assigning it to a boolean, unboxes it and throws
        // NullPointerException. Boolean.TRUE.equals(...) treats null as false.
        return IncludeRetweets;
    }

    /**
     * 
     * @param IncludeRetweets
     *     The IncludeRetweets
     */
    public void setIncludeRetweets(Boolean IncludeRetweets) {
        this.IncludeRetweets = IncludeRetweets;
    }

    /**
     * 
     * @return
     *     The ExcludeReplies
     */
    public Boolean getExcludeReplies() {
        return ExcludeReplies;
    }

    /**
     * 
     * @param ExcludeReplies
     *     The ExcludeReplies
     */
    public void setExcludeReplies(Boolean ExcludeReplies) {
        this.ExcludeReplies = ExcludeReplies;
    }

    /**
     * 
     * @return
     *     The IncludeEntities
     */
    public Boolean getIncludeEntities() {
        return IncludeEntities;
    }

    /**
     * 
     * @param IncludeEntities
     *     The IncludeEntities
     */
    public void setIncludeEntities(Boolean IncludeEntities) {
        this.IncludeEntities = IncludeEntities;
    }

    /**
     * 
     * @return
     *     The IncludeUserEntities
     */
    public Boolean getIncludeUserEntities() {
        return IncludeUserEntities;
    }

    /**
     * 
     * @param IncludeUserEntities
     *     The IncludeUserEntities
     */
    public void setIncludeUserEntities(Boolean IncludeUserEntities) {
        this.IncludeUserEntities = IncludeUserEntities;
    }

    /**
     * 
     * @return
     *     The IncludeMyRetweet
     */
    public Boolean getIncludeMyRetweet() {
        return IncludeMyRetweet;
    }

    /**
     * 
     * @param IncludeMyRetweet
     *     The IncludeMyRetweet
     */
    public void setIncludeMyRetweet(Boolean IncludeMyRetweet) {
        this.IncludeMyRetweet = IncludeMyRetweet;
    }

    /**
     * 
     * @return
     *     The OEmbedUrl
     */
    public Object getOEmbedUrl() {
        return OEmbedUrl;
    }

    /**
     * 
     * @param OEmbedUrl
     *     The OEmbedUrl
     */
    public void setOEmbedUrl(Object OEmbedUrl) {
        this.OEmbedUrl = OEmbedUrl;
    }

    /**
     * 
     * @return
     *     The OEmbedMaxWidth
     */
    public Integer getOEmbedMaxWidth() {
        return OEmbedMaxWidth;
    }

    /**
     * 
     * @param OEmbedMaxWidth
     *     The OEmbedMaxWidth
     */
    public void setOEmbedMaxWidth(Integer OEmbedMaxWidth) {
        this.OEmbedMaxWidth = OEmbedMaxWidth;
    }

    /**
     * 
     * @return
     *     The OEmbedHideMedia
     */
    public Boolean getOEmbedHideMedia() {
        return OEmbedHideMedia;
    }

    /**
     * 
     * @param OEmbedHideMedia
     *     The OEmbedHideMedia
     */
    public void setOEmbedHideMedia(Boolean OEmbedHideMedia) {
        this.OEmbedHideMedia = OEmbedHideMedia;
    }

    /**
     * 
     * @return
     *     The OEmbedHideThread
     */
    public Boolean getOEmbedHideThread() {
        return OEmbedHideThread;
    }

    /**
     * 
     * @param OEmbedHideThread
     *     The OEmbedHideThread
     */
    public void setOEmbedHideThread(Boolean OEmbedHideThread) {
        this.OEmbedHideThread = OEmbedHideThread;
    }

    /**
     * 
     * @return
     *     The OEmbedOmitScript
     */
    public Boolean getOEmbedOmitScript() {
        return OEmbedOmitScript;
    }

    /**
     * 
     * @param OEmbedOmitScript
     *     The OEmbedOmitScript
     */
    public void setOEmbedOmitScript(Boolean OEmbedOmitScript) {
        this.OEmbedOmitScript = OEmbedOmitScript;
    }

    /**
     * 
     * @return
     *     The OEmbedAlign
     */
    public String getOEmbedAlign() {
        return OEmbedAlign;
    }

    /**
     * 
     * @param OEmbedAlign
     *     The OEmbedAlign
     */
    public void setOEmbedAlign(String OEmbedAlign) {
        this.OEmbedAlign = OEmbedAlign;
    }

    /**
     * 
     * @return
     *     The OEmbedRelated
     */
    public Object getOEmbedRelated() {
        return OEmbedRelated;
    }

    /**
     * 
     * @param OEmbedRelated
     *     The OEmbedRelated
     */
    public void setOEmbedRelated(Object OEmbedRelated) {
        this.OEmbedRelated = OEmbedRelated;
    }

    /**
     * 
     * @return
     *     The OEmbedLanguage
     */
    public Object getOEmbedLanguage() {
        return OEmbedLanguage;
    }

    /**
     * 
     * @param OEmbedLanguage
     *     The OEmbedLanguage
     */
    public void setOEmbedLanguage(Object OEmbedLanguage) {
        this.OEmbedLanguage = OEmbedLanguage;
    }

    /**
     * 
     * @return
     *     The CreatedAt
     */
    public String getCreatedAt() {
        return CreatedAt;
    }

    /**
     * 
     * @param CreatedAt
     *     The CreatedAt
     */
    public void setCreatedAt(String CreatedAt) {
        this.CreatedAt = CreatedAt;
    }

    /**
     * 
     * @return
     *     The StatusID
     */
    public Object getStatusID() {
        return StatusID;
    }

    /**
     * 
     * @param StatusID
     *     The StatusID
     */
    public void setStatusID(Object StatusID) {
        this.StatusID = StatusID;
    }

    /**
     * 
     * @return
     *     The Text
     */
    public Object getText() {
        return Text;
    }

    /**
     * 
     * @param Text
     *     The Text
     */
    public void setText(Object Text) {
        this.Text = Text;
    }

    /**
     * 
     * @return
     *     The Source
     */
    public Object getSource() {
        return Source;
    }

    /**
     * 
     * @param Source
     *     The Source
     */
    public void setSource(Object Source) {
        this.Source = Source;
    }

    /**
     * 
     * @return
     *     The Truncated
     */
    public Boolean getTruncated() {
        return Truncated;
    }

    /**
     * 
     * @param Truncated
     *     The Truncated
     */
    public void setTruncated(Boolean Truncated) {
        this.Truncated = Truncated;
    }

    /**
     * 
     * @return
     *     The InReplyToStatusID
     */
    public Object getInReplyToStatusID() {
        return InReplyToStatusID;
    }

    /**
     * 
     * @param InReplyToStatusID
     *     The InReplyToStatusID
     */
    public void setInReplyToStatusID(Object InReplyToStatusID) {
        this.InReplyToStatusID = InReplyToStatusID;
    }

    /**
     * 
     * @return
     *     The InReplyToUserID
     */
    public Object getInReplyToUserID() {
        return InReplyToUserID;
    }

    /**
     * 
     * @param InReplyToUserID
     *     The InReplyToUserID
     */
    public void setInReplyToUserID(Object InReplyToUserID) {
        this.InReplyToUserID = InReplyToUserID;
    }

    /**
     * 
     * @return
     *     The FavoriteCount
     */
    public Object getFavoriteCount() {
        return FavoriteCount;
    }

    /**
     * 
     * @param FavoriteCount
     *     The FavoriteCount
     */
    public void setFavoriteCount(Object FavoriteCount) {
        this.FavoriteCount = FavoriteCount;
    }

    /**
     * 
     * @return
     *     The Favorited
     */
    public Boolean getFavorited() {
        return Favorited;
    }

    /**
     * 
     * @param Favorited
     *     The Favorited
     */
    public void setFavorited(Boolean Favorited) {
        this.Favorited = Favorited;
    }

    /**
     * 
     * @return
     *     The InReplyToScreenName
     */
    public Object getInReplyToScreenName() {
        return InReplyToScreenName;
    }

    /**
     * 
     * @param InReplyToScreenName
     *     The InReplyToScreenName
     */
    public void setInReplyToScreenName(Object InReplyToScreenName) {
        this.InReplyToScreenName = InReplyToScreenName;
    }

    /**
     * 
     * @return
     *     The User
     */
    public Object getUser() {
        return User;
    }

    /**
     * 
     * @param User
     *     The User
     */
    public void setUser(Object User) {
        this.User = User;
    }

    /**
     * 
     * @return
     *     The Users
     */
    public Object getUsers() {
        return Users;
    }

    /**
     * 
     * @param Users
     *     The Users
     */
    public void setUsers(Object Users) {
        this.Users = Users;
    }

    /**
     * 
     * @return
     *     The Retweet
     */
    public Object getRetweet() {
        return Retweet;
    }

    /**
     * 
     * @param Retweet
     *     The Retweet
     */
    public void setRetweet(Object Retweet) {
        this.Retweet = Retweet;
    }

    /**
     * 
     * @return
     *     The Contributors
     */
    public Object getContributors() {
        return Contributors;
    }

    /**
     * 
     * @param Contributors
     *     The Contributors
     */
    public void setContributors(Object Contributors) {
        this.Contributors = Contributors;
    }

    /**
     * 
     * @return
     *     The Geo
     */
    public Object getGeo() {
        return Geo;
    }

    /**
     * 
     * @param Geo
     *     The Geo
     */
    public void setGeo(Object Geo) {
        this.Geo = Geo;
    }

    /**
     * 
     * @return
     *     The Coordinates
     */
    public Object getCoordinates() {
        return Coordinates;
    }

    /**
     * 
     * @param Coordinates
     *     The Coordinates
     */
    public void setCoordinates(Object Coordinates) {
        this.Coordinates = Coordinates;
    }

    /**
     * 
     * @return
     *     The Place
     */
    public Object getPlace() {
        return Place;
    }

    /**
     * 
     * @param Place
     *     The Place
     */
    public void setPlace(Object Place) {
        this.Place = Place;
    }

    /**
     * 
     * @return
     *     The Annotation
     */
    public Object getAnnotation() {
        return Annotation;
    }

    /**
     * 
     * @param Annotation
     *     The Annotation
     */
    public void setAnnotation(Object Annotation) {
        this.Annotation = Annotation;
    }

    /**
     * 
     * @return
     *     The Entities
     */
    public Object getEntities() {
        return Entities;
    }

    /**
     * 
     * @param Entities
     *     The Entities
     */
    public void setEntities(Object Entities) {
        this.Entities = Entities;
    }

    /**
     * 
     * @return
     *     The TrimUser
     */
    public Boolean getTrimUser() {
        return TrimUser;
    }

    /**
     * 
     * @param TrimUser
     *     The TrimUser
     */
    public void setTrimUser(Boolean TrimUser) {
        this.TrimUser = TrimUser;
    }

    /**
     * 
     * @return
     *     The IncludeContributorDetails
     */
    public Boolean getIncludeContributorDetails() {
        return IncludeContributorDetails;
    }

    /**
     * 
     * @param IncludeContributorDetails
     *     The IncludeContributorDetails
     */
    public void setIncludeContributorDetails(Boolean IncludeContributorDetails) {
        this.IncludeContributorDetails = IncludeContributorDetails;
    }

    /**
     * 
     * @return
     *     The RetweetCount
     */
    public Integer getRetweetCount() {
        return RetweetCount;
    }

    /**
     * 
     * @param RetweetCount
     *     The RetweetCount
     */
    public void setRetweetCount(Integer RetweetCount) {
        this.RetweetCount = RetweetCount;
    }

    /**
     * 
     * @return
     *     The Retweeted
     */
    public Boolean getRetweeted() {
        return Retweeted;
    }

    /**
     * 
     * @param Retweeted
     *     The Retweeted
     */
    public void setRetweeted(Boolean Retweeted) {
        this.Retweeted = Retweeted;
    }

    /**
     * 
     * @return
     *     The PossiblySensitive
     */
    public Boolean getPossiblySensitive() {
        return PossiblySensitive;
    }

    /**
     * 
     * @param PossiblySensitive
     *     The PossiblySensitive
     */
    public void setPossiblySensitive(Boolean PossiblySensitive) {
        this.PossiblySensitive = PossiblySensitive;
    }

    /**
     * 
     * @return
     *     The RetweetedStatus
     */
    public Object getRetweetedStatus() {
        return RetweetedStatus;
    }

    /**
     * 
     * @param RetweetedStatus
     *     The RetweetedStatus
     */
    public void setRetweetedStatus(Object RetweetedStatus) {
        this.RetweetedStatus = RetweetedStatus;
    }

    /**
     * 
     * @return
     *     The CurrentUserRetweet
     */
    public Integer getCurrentUserRetweet() {
        return CurrentUserRetweet;
    }

    /**
     * 
     * @param CurrentUserRetweet
     *     The CurrentUserRetweet
     */
    public void setCurrentUserRetweet(Integer CurrentUserRetweet) {
        this.CurrentUserRetweet = CurrentUserRetweet;
    }

    /**
     * 
     * @return
     *     The Scopes
     */
    public Object getScopes() {
        return Scopes;
    }

    /**
     * 
     * @param Scopes
     *     The Scopes
     */
    public void setScopes(Object Scopes) {
        this.Scopes = Scopes;
    }

    /**
     * 
     * @return
     *     The WithheldCopyright
     */
    public Boolean getWithheldCopyright() {
        return WithheldCopyright;
    }

    /**
     * 
     * @param WithheldCopyright
     *     The WithheldCopyright
     */
    public void setWithheldCopyright(Boolean WithheldCopyright) {
        this.WithheldCopyright = WithheldCopyright;
    }

    /**
     * 
     * @return
     *     The WithheldInCountries
     */
    public Object getWithheldInCountries() {
        return WithheldInCountries;
    }

    /**
     * 
     * @param WithheldInCountries
     *     The WithheldInCountries
     */
    public void setWithheldInCountries(Object WithheldInCountries) {
        this.WithheldInCountries = WithheldInCountries;
    }

    /**
     * 
     * @return
     *     The WithheldScope
     */
    public Object getWithheldScope() {
        return WithheldScope;
    }

    /**
     * 
     * @param WithheldScope
     *     The WithheldScope
     */
    public void setWithheldScope(Object WithheldScope) {
        this.WithheldScope = WithheldScope;
    }

    /**
     * 
     * @return
     *     The MetaData
     */
    public Object getMetaData() {
        return MetaData;
    }

    /**
     * 
     * @param MetaData
     *     The MetaData
     */
    public void setMetaData(Object MetaData) {
        this.MetaData = MetaData;
    }

    /**
     * 
     * @return
     *     The Lang
     */
    public Object getLang() {
        return Lang;
    }

    /**
     * 
     * @param Lang
     *     The Lang
     */
    public void setLang(Object Lang) {
        this.Lang = Lang;
    }

    /**
     * 
     * @return
     *     The FilterLevel
     */
    public String getFilterLevel() {
        return FilterLevel;
    }

    /**
     * 
     * @param FilterLevel
     *     The FilterLevel
     */
    public void setFilterLevel(String FilterLevel) {
        this.FilterLevel = FilterLevel;
    }

	/**
	 * These accessors sit apart from the others without affecting the JSON, since Gson binds
	 * fields and ignores accessors.
	 */
	public Object getEmbeddedStatus() {
		return EmbeddedStatus;
	}

	/**
	 * The parameter differs from the field only in the case of its first letter, so the bare name
	 * on the left is the field. Renaming the parameter to EmbeddedStatus would turn this into a
	 * self-assignment that leaves the field unchanged.
	 */
	public void setEmbeddedStatus(Object embeddedStatus) {
		EmbeddedStatus = embeddedStatus;
	}

	public Object getCursorMovement() {
		return CursorMovement;
	}

	/**
	 * Same rule as setEmbeddedStatus: the lowercase parameter is what keeps this assigning the
	 * field.
	 */
	public void setCursorMovement(Object cursorMovement) {
		CursorMovement = cursorMovement;
	}

}
