/*
 * Holds one status record that Gson reads from or writes to JSON, with each private field bound to
 * a JSON key of the same spelling and no logic beyond plain getters and setters. Gson builds an
 * instance through the implicit no-argument constructor and then sets fields reflectively, so the
 * two list fields start as empty ArrayLists and every other field starts null until a matching key
 * is read. Fields typed Object keep whatever shape the JSON value had, while the Integer, Boolean
 * and String fields and the nested types of this package are converted to those types. State lives
 * only in the instance, and the accessors may be called in any order.
 */
package com.soldavan.player.twitter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Each field has the same spelling as its JSON key, and several also share their name with their
 * own type, as in User User or Place Place. Java tells type and variable names apart by context,
 * but where a simple name inside an expression could mean either, the field is chosen, so a static
 * member of such a type must be reached through its package-qualified name from inside this class.
 */
public class Status {

    @Expose
    @SerializedName("Type")
    private String Type;
    /**
     * Object-typed fields like this one keep the JSON value's own shape: a string stays a String,
     * an object becomes a map, an array a list, and under Gson's default number handling a number
     * becomes a Double. So 42 reads back as 42.0, and 9007199254740993 turns into
     * 9007199254740992.0, because a double cannot hold every integer above 2^53.
     */
    @Expose
    @SerializedName("ID")
    private Object ID;
    /**
     * Like ID, UserID and ScreenName are untyped, so callers must check the runtime class before
     * casting. Casting to String a value that arrived as a JSON number throws ClassCastException.
     */
    @Expose
    @SerializedName("UserID")
    private Object UserID;
    @Expose
    @SerializedName("ScreenName")
    private Object ScreenName;
    /**
     * Integer fields accept only JSON numbers that fit a Java int and have no fractional part.
     * 2147483647 is read as is, while 2147483648 or 1.5 makes Gson throw a JsonSyntaxException
     * that fails the whole fromJson call, with no wrapping or rounding.
     */
    @Expose
    @SerializedName("SinceID")
    private Integer SinceID;
    @Expose
    @SerializedName("MaxID")
    private Integer MaxID;
    @Expose
    @SerializedName("Count")
    private Integer Count;
    @Expose
    @SerializedName("Cursor")
    private Object Cursor;
    /**
     * Boolean fields are boxed, so each has three states: true, false, and null when the key is
     * missing or holds JSON null. Code that inspects an absent flag therefore sees null, not
     * false.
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
    /**
     * String fields take JSON strings as they are. Gson also accepts a JSON number or boolean here
     * and stores its text, so 300 arrives as "300" and true as "true".
     */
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
     * CreatedAt holds the raw text from the JSON and is not parsed into a date here, so ordering
     * or comparing statuses by time needs a separate parse step.
     */
    @Expose
    @SerializedName("CreatedAt")
    private String CreatedAt;
    /**
     * StatusID is a String while ID is an Object. A 17-digit identifier is therefore kept digit
     * for digit in this field, but becomes a Double, possibly rounded, if it arrives in ID.
     */
    @Expose
    @SerializedName("StatusID")
    private String StatusID;
    @Expose
    @SerializedName("Text")
    private String Text;
    @Expose
    @SerializedName("Source")
    private String Source;
    @Expose
    @SerializedName("Truncated")
    private Boolean Truncated;
    @Expose
    @SerializedName("InReplyToStatusID")
    private Object InReplyToStatusID;
    @Expose
    @SerializedName("InReplyToUserID")
    private Object InReplyToUserID;
    @Expose
    @SerializedName("FavoriteCount")
    private Integer FavoriteCount;
    @Expose
    @SerializedName("Favorited")
    private Boolean Favorited;
    @Expose
    @SerializedName("InReplyToScreenName")
    private Object InReplyToScreenName;
    /**
     * Nested typed fields such as User are decoded into a new instance of that type by the same
     * reflective rules. A missing key or JSON null leaves the field null, so each step of a chain
     * starting with getUser() must be checked before it is dereferenced.
     */
    @Expose
    @SerializedName("User")
    private User User;
    @Expose
    @SerializedName("Users")
    private Object Users;
    @Expose
    @SerializedName("Retweet")
    private Object Retweet;
    /**
     * Contributors starts as an empty list on every new instance, so a document without this key
     * leaves it empty, not null. A document containing "Contributors": null does overwrite it with
     * null. Elements follow the untyped rules, so numbers in the array become Double values.
     */
    @Expose
    @SerializedName("Contributors")
    private List<Object> Contributors = new ArrayList<Object>();
    /**
     * Geo is untyped and keeps the raw JSON shape, while Coordinates and Place below are decoded
     * into this package's own types under the nested-field rules.
     */
    @Expose
    @SerializedName("Geo")
    private Object Geo;
    @Expose
    @SerializedName("Coordinates")
    private Coordinates Coordinates;
    @Expose
    @SerializedName("Place")
    private Place Place;
    @Expose
    @SerializedName("Annotation")
    private Annotation Annotation;
    @Expose
    @SerializedName("Entities")
    private Entities Entities;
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
    private RetweetedStatus RetweetedStatus;
    /**
     * CurrentUserRetweet is an Integer, so it follows the int range and whole-number rule
     * described at SinceID.
     */
    @Expose
    @SerializedName("CurrentUserRetweet")
    private Integer CurrentUserRetweet;
    @Expose
    @SerializedName("Scopes")
    private Scopes Scopes;
    @Expose
    @SerializedName("WithheldCopyright")
    private Boolean WithheldCopyright;
    /**
     * WithheldInCountries follows the same rules as Contributors: empty by default, still empty
     * when the key is absent, and null when the JSON holds null.
     */
    @Expose
    @SerializedName("WithheldInCountries")
    private List<Object> WithheldInCountries = new ArrayList<Object>();
    @Expose
    @SerializedName("WithheldScope")
    private Object WithheldScope;
    @Expose
    @SerializedName("MetaData")
    private MetaData MetaData;
    @Expose
    @SerializedName("Lang")
    private String Lang;
    @Expose
    @SerializedName("FilterLevel")
    private String FilterLevel;
    @Expose
    @SerializedName("EmbeddedStatus")
    private Object EmbeddedStatus;
    /**
     * On output, Gson writes the map or list held in an Object field such as this one by its
     * runtime type, so the shape read in is the shape written back. Null fields are left out of
     * the output unless the Gson instance was built with serializeNulls.
     */
    @Expose
    @SerializedName("CursorMovement")
    private Object CursorMovement;

    /**
     * 
     * @return
     *     The Type
     */
    public String getType() {
        // Getters return the stored value directly with no default, so any getter can return null.
        // The two list getters return an empty list on a fresh instance until something replaces
        // it.
        return Type;
    }

    /**
     * 
     * @param Type
     *     The Type
     */
    public void setType(String Type) {
        // The parameter hides the field of the same name, so the this. qualifier is what makes the
        // store reach the field. Written as Type = Type, the assignment would only overwrite the
        // parameter and leave the field unchanged. Every setter here relies on the same pattern.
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
    public Integer getSinceID() {
        return SinceID;
    }

    /**
     * 
     * @param SinceID
     *     The SinceID
     */
    public void setSinceID(Integer SinceID) {
        this.SinceID = SinceID;
    }

    /**
     * 
     * @return
     *     The MaxID
     */
    public Integer getMaxID() {
        return MaxID;
    }

    /**
     * 
     * @param MaxID
     *     The MaxID
     */
    public void setMaxID(Integer MaxID) {
        this.MaxID = MaxID;
    }

    /**
     * 
     * @return
     *     The Count
     */
    public Integer getCount() {
        // Assigning the result to an int unboxes it, which throws NullPointerException when Count
        // was absent from the JSON. For example, int n = status.getCount() fails on a document
        // without a Count key.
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
        // Using the result directly in a condition unboxes it, so if (status.getIncludeRetweets())
        // throws NullPointerException when the flag was absent. Boolean.TRUE.equals(...) treats
        // null as false instead.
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
    public String getStatusID() {
        return StatusID;
    }

    /**
     * 
     * @param StatusID
     *     The StatusID
     */
    public void setStatusID(String StatusID) {
        this.StatusID = StatusID;
    }

    /**
     * 
     * @return
     *     The Text
     */
    public String getText() {
        // The text comes back exactly as decoded: Gson has already turned JSON escapes such as \n
        // or \" into the characters they stand for, so no further unescaping is needed.
        return Text;
    }

    /**
     * 
     * @param Text
     *     The Text
     */
    public void setText(String Text) {
        this.Text = Text;
    }

    /**
     * 
     * @return
     *     The Source
     */
    public String getSource() {
        return Source;
    }

    /**
     * 
     * @param Source
     *     The Source
     */
    public void setSource(String Source) {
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
    public Integer getFavoriteCount() {
        return FavoriteCount;
    }

    /**
     * 
     * @param FavoriteCount
     *     The FavoriteCount
     */
    public void setFavoriteCount(Integer FavoriteCount) {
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
    public User getUser() {
        return User;
    }

    /**
     * 
     * @param User
     *     The User
     */
    public void setUser(User User) {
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
    public List<Object> getContributors() {
        // The list is returned by reference, so adding to or clearing the result changes this
        // Status directly, and the change appears in any later serialization.
        return Contributors;
    }

    /**
     * 
     * @param Contributors
     *     The Contributors
     */
    public void setContributors(List<Object> Contributors) {
        // The given list is stored without copying, so the caller and this object share it
        // afterwards. Passing null makes getContributors return null, whereas a fresh instance
        // returns an empty list.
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
    public Coordinates getCoordinates() {
        return Coordinates;
    }

    /**
     * 
     * @param Coordinates
     *     The Coordinates
     */
    public void setCoordinates(Coordinates Coordinates) {
        this.Coordinates = Coordinates;
    }

    /**
     * 
     * @return
     *     The Place
     */
    public Place getPlace() {
        return Place;
    }

    /**
     * 
     * @param Place
     *     The Place
     */
    public void setPlace(Place Place) {
        this.Place = Place;
    }

    /**
     * 
     * @return
     *     The Annotation
     */
    public Annotation getAnnotation() {
        return Annotation;
    }

    /**
     * 
     * @param Annotation
     *     The Annotation
     */
    public void setAnnotation(Annotation Annotation) {
        this.Annotation = Annotation;
    }

    /**
     * 
     * @return
     *     The Entities
     */
    public Entities getEntities() {
        return Entities;
    }

    /**
     * 
     * @param Entities
     *     The Entities
     */
    public void setEntities(Entities Entities) {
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
        // Returns null, not 0, for a document without RetweetCount, so sums or comparisons must
        // handle null first.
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
    public RetweetedStatus getRetweetedStatus() {
        return RetweetedStatus;
    }

    /**
     * 
     * @param RetweetedStatus
     *     The RetweetedStatus
     */
    public void setRetweetedStatus(RetweetedStatus RetweetedStatus) {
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
    public Scopes getScopes() {
        return Scopes;
    }

    /**
     * 
     * @param Scopes
     *     The Scopes
     */
    public void setScopes(Scopes Scopes) {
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
    public List<Object> getWithheldInCountries() {
        // As with getContributors, the live list is returned, not a copy.
        return WithheldInCountries;
    }

    /**
     * 
     * @param WithheldInCountries
     *     The WithheldInCountries
     */
    public void setWithheldInCountries(List<Object> WithheldInCountries) {
        // Stores the caller's list itself; null is accepted and is then what the getter returns.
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
    public MetaData getMetaData() {
        return MetaData;
    }

    /**
     * 
     * @param MetaData
     *     The MetaData
     */
    public void setMetaData(MetaData MetaData) {
        this.MetaData = MetaData;
    }

    /**
     * 
     * @return
     *     The Lang
     */
    public String getLang() {
        return Lang;
    }

    /**
     * 
     * @param Lang
     *     The Lang
     */
    public void setLang(String Lang) {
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
     * 
     * @return
     *     The EmbeddedStatus
     */
    public Object getEmbeddedStatus() {
        return EmbeddedStatus;
    }

    /**
     * 
     * @param EmbeddedStatus
     *     The EmbeddedStatus
     */
    public void setEmbeddedStatus(Object EmbeddedStatus) {
        this.EmbeddedStatus = EmbeddedStatus;
    }

    /**
     * 
     * @return
     *     The CursorMovement
     */
    public Object getCursorMovement() {
        return CursorMovement;
    }

    /**
     * 
     * @param CursorMovement
     *     The CursorMovement
     */
    public void setCursorMovement(Object CursorMovement) {
        // Like the other Object setters, this checks no type, so the stored value is whatever the
        // caller passed. Code reading it back cannot assume the shape Gson would have produced
        // from JSON.
        this.CursorMovement = CursorMovement;
    }

}
