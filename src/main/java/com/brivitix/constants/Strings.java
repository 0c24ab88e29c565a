/*
 * Gathers user-facing texts of the app as public static final String constants, so screens and
 * dialogs share one field per text instead of repeating literals. The class has no methods and no
 * state; changing what users see means editing a value here. Upper-case entries read as headings,
 * buttons and field labels, while sentence-case ones are messages, prompts and confirmation
 * questions. A few entries are pieces or templates: three carry a %d for String.format, and others
 * start or end with spaces or colons so they can be joined with a value.
 */
package com.brivitix.constants;

public class Strings
{
	/**
	 * Text for a failed connection; it asks the user to check that the desktop program is running
	 * on the computer and that the wireless signal is strong.
	 */
	static public final String CommonNetworkErrorMsg = "Connection failed. Make sure that Snap Music Desktop is up and running on your computer and your wireless signal is strong.";
	static public final String RetrieveAccountInfoFailed = "Failed to retrieve account infomation.";
	/**
	 * Shorter connection-failure text ending in an ellipsis, without the troubleshooting advice
	 * that CommonNetworkErrorMsg gives.
	 */
	static public final String ConnectionFailed = "Connection failed...";
	
	/**
	 * Upper-case status label in the same style as DownloadCompleted, Downloading and Waiting,
	 * naming one state of a download.
	 */
	static public final String DownloadFailed	= "DOWNLOAD FAILED";
	
    /**
     * Upper-case headings for the three download targets; Dual, PC and Mobile further down hold
     * sentence-case labels for the same three choices.
     */
    static public final String DualDownload 	= "DUAL DOWNLOAD";
	static public final String PCDownload 		= "PC DOWNLOAD";
	static public final String MobileDownload 	= "MOBILE DOWNLOAD";
	
	/**
	 * NoDownloadedMusic, NoDownloadTasks and NoSearchResult fill a view whose list is empty, while
	 * MusicNotFound is a question, answered with Yes or No, about removing a track that is not on
	 * the phone.
	 */
	static public final String NoDownloadedMusic = "There are no mobile downloads on your phone.";
	static public final String NoDownloadTasks = "There are no pending downloads on your phone.";
	static public final String MusicNotFound = "This track is unavailable on your phone. Remove it from the list?";
	static public final String NoSearchResult = "Your search did not match any music.";
	
	// Constants for UI texts
	static public final String	Empty				= "";
	static public final String About = "ABOUT SNAP MUSIC";
	static public final String AboutDidiom = "Copyright\u00a9 2011 Sample Audio Corp. Snap Music is a trademark of Sample Audio Corp. All other products, service names, brands, or trademarks are the properties of their respective owners.";
	static public final String AddContact = "Add to my contacts.";
	static public final String AddFolder = "Add a new folder";
	/**
	 * Labels for address fields; City, State and ZipCode cover the rest of the address, and
	 * InvalidAddress, InvalidCity and InvalidZipCode hold the matching error texts.
	 */
	static public final String Address1 = "ADDRESS LINE 1";
	static public final String Address2 = "ADDRESS LINE 2";
	static public final String Album = "ALBUM";
	static public final String Artist = "ARTIST";
	static public final String ArtistAlert = "ARTIST ALERT";
	static public final String ArtistAlerts = "ARTIST ALERTS";
	static public final String ArtistMore = "MORE MUSIC BY THIS ARTIST";
	static public final String Authorizing = "AUTHORIZING";
	static public final String Back = "BACK";
	static public final String Billing = "BILLING";
	static public final String Catalog = "MY MUSIC LIBRARY";
	static public final String ChangePasswd = "CHANGE PASSWORD";
	static public final String City = "CITY";
	static public final String ClearContacts = "DELETE ALL CONTACTS";
	/**
	 * Confirmation questions for an email or password change; the outcome texts are
	 * UpdateEmailDone or UpdateEmailFailed and UpdatePaswdDone or UpdatePwdFailed further down.
	 */
	static public final String ConfirmUpdEmail = "Are you sure to change email address?";
	static public final String ConfirmUpdPwd = "Are you sure to change password?";
	static public final String Contacts = "CONTACTS";
	static public final String CopiesAvailable = "COPIES AVAILABLE";
	static public final String Delete = "DELETE";
	static public final String DeleteCard = "DELETE CREDIT CARD";
	static public final String Detail = "DETAIL";
	/**
	 * Display name of the app in title case, while DidiomID below is the upper-case field label
	 * for the account ID.
	 */
	static public final String Didiom = "Snap Music";
	static public final String DidiomID = "SNAP MUSIC ID";
	static public final String Download = "DOWNLOAD";
	static public final String DownloadCompleted = "DOWNLOAD COMPLETE";
	/**
	 * Asked before cancelling an unfinished download; the question expects a Yes or No answer,
	 * whose labels are the Yes and No constants.
	 */
	static public final String DownloadNotCompleted = "Are you sure you want to cancel and remove this item?";
	static public final String DownloadTasks = "PENDING DOWNLOADS";
	static public final String Downloading = "DOWNLOADING";
	static public final String Dual = "Dual download";
	static public final String Email = "Email";
	/**
	 * The MM/YYYY hint here and the format named in InvalidDate describe the same input, so a
	 * change to the expected format must update both texts.
	 */
	static public final String ExpDate = "EXP. DATE (MM/YYYY)";
	static public final String FeaturedAlbums = "FEATURED ALBUMS";
	static public final String FirstName = "FIRST NAME";
	static public final String Format = "format";
	static public final String FriendsEmail = "FRIEND'S EMAIL";
	static public final String FriendsID = "FRIEND'S SNAP MUSIC ID";
	static public final String Genre = "GENRE";
	/**
	 * Same text as Album, but a separate field, so the label for going to an album can change
	 * without touching the Album heading.
	 */
	static public final String GoAlbum = "ALBUM";
	static public final String Home = "HOME";
	/**
	 * This text ends with a trailing space, so whatever is appended after it stays separated from
	 * the sentence.
	 */
	static public final String InconsistantPassword = "The password entries do not match. ";
	static public final String Info = "INFO";
	static public final String InvalidAccountName = "The Snap Music ID you entered is invalid.";
	static public final String InvalidAddress = "The address you entered is invalid.";
	static public final String InvalidCity = "The city name you entered is invalid.";
	static public final String InvalidCreditCard = "The credit card you entered is invalid. please enter a valid credit card.";
	static public final String InvalidDate = "The expiration date you entered is invalid. please enter a valid date as MM/YYYY.";
	static public final String InvalidEmail = "The email address you entered is invalid.";
	static public final String InvalidFirstLastName = "The first/last name you entered is invalid.";
	static public final String InvalidHolderName = "The card holder's name you entered is invalid, please enter a valid name.";
	/**
	 * States a six-character minimum, as does UpdatePaswdDescription; a different limit would need
	 * both texts updated.
	 */
	static public final String InvalidPassword = "The password you entered is invalid. Your password must be a minimum of six characters.";
	static public final String InvalidPrice = "The price you entered is invalid.";
	static public final String InvalidZipCode = "The zip code you entered is invalid.";
	static public final String LastName = "LAST NAME";
	static public final String Listen = "LISTEN";
	static public final String ListenDescription = "";
	/**
	 * Login failure text that does not say whether the ID or the password was wrong.
	 */
	static public final String LogInFail = "Your Snap Music ID and password do not match.";
	static public final String LogOut = "LOG OUT";
	static public final String Message = "MESSAGE";
	static public final String Messages = "MESSAGES";
	static public final String Mobile = "Mobile download";
	static public final String MusicLibraries = "MUSIC LIBRARIES";
	static public final String MuteSound = "Mute sound effects";
	static public final String MyAlert = "MY ALERTS";
	static public final String MyBid = "MY BID";
	static public final String MyDownloaded = "MY LIBRARY";
	static public final String MyDownloads = "MY MOBILE DOWNLOADS";
	static public final String Name = "NAME";
	static public final String NavigateDescription = "Scroll using arrow keys";
	/**
	 * Same text as RecentlyAdded at the end of the class; the two are separate fields, so editing
	 * one leaves the other unchanged.
	 */
	static public final String NewAdded = "RECENTLY ADDED";
	static public final String NewPaswd = "NEW PASSWORD";
	static public final String Next = "NEXT";
	static public final String No = "NO";
	static public final String NoAlert = "You haven't received any alerts.";
	static public final String NoAlertArtists = "You have not signed up to receive any artist alerts.";
	static public final String NoPromotion = "You have not received any new promotions.";
	static public final String NoResult = "NO RESULT";
	static public final String NoSDCard = "There is no memory card installed on your phone.";
	static public final String NoSample = "You haven't received any samples.";
	/**
	 * Low prepaid-balance notice that sends the user to the account web portal to add funds.
	 */
	static public final String NotEnoughBalance = "Your prepaid balance is low. Go to My Snap Music at portal.vendor.example to add funds to your account.";
	static public final String Ok = "OK";
	static public final String OldPaswd = "OLD PASSWORD";
	static public final String OperationFailed = "Service unavailable. Please try again later.";
	static public final String Options = "OPTIONS";
	static public final String PC = "PC download";
	static public final String Password = "PASSWORD";
	static public final String Play = "PLAY";
	static public final String PlayAlbum = "LISTEN TO ALBUM";
	static public final String PlayAll = "PLAY ALL";
	static public final String PlayLocal = "MUSIC DOWNLOADS ON MY PHONE";
	static public final String PlayStream = "STREAM MUSIC FROM MY PC";
	static public final String Player = "PLAYER";
	static public final String Previous = "PREVIOUS";
	static public final String Processing = "PROCESSING";
	static public final String Profile = "PROFILE";
	static public final String Promotions = "PROMOTIONS";
	static public final String Refresh = "REFRESH";
	static public final String RememberMe = "Remember me";
	/**
	 * Outcome texts for the ID and password reminder, whose heading and instructions are Reminder
	 * and ReminderDescription.
	 */
	static public final String RemindFailed = "This email is not registered.";
	static public final String RemindSuccessed = "A new password has been sent.";
	static public final String Reminder = "ID/PASSWORD REMINDER";
	static public final String ReminderDescription = "Fill in your email address. We will email you a new password together with your Snap Music ID.";
	static public final String Remove = "REMOVE";
	/**
	 * Action labels: two act on tracks missing from the phone, as MusicNotFound describes, and one
	 * clears finished downloads.
	 */
	static public final String RemoveAll = "REMOVE ALL MISSING TRACKS";
	static public final String RemoveCompleted = "REMOVE COMPLETED DOWNLOADS";
	static public final String RemoveCurrentMusic = "REMOVE MISSING TRACK";
	static public final String Result = "RESULT";
	static public final String Results = "RESULTS";
	static public final String RetypePassword = "RETYPE PASSWORD";
	static public final String Samples = "Samples from friends";
	static public final String SamplesFromFriends = "SAMPLES FROM FRIENDS";
	static public final String Save = "SAVE";
	static public final String SaveCardFailed = "Your credit card can not be saved at this time. Please try again later.";
	static public final String SaveCardSuccessed = "Congratulations! Your credit card has been saved.";
	static public final String Search = "SEARCH";
	static public final String SearchResults = "SEARCH RESULTS";
	static public final String Send = "SEND";
	static public final String SendToDidiom = "SHARE WITH SNAP MUSIC USER";
	static public final String SendToEmail = "SHARE VIA EMAIL";
	static public final String SignAlertDescription = "Sign up to be the first to know whenever a new album from this artist is available on Snap Music.";
	static public final String SignIn = "SIGN IN";
	static public final String SignUp = "SIGN UP";
	static public final String SignUpFailed = "The Snap Music ID/Email address you entered is already in use.";
	static public final String SignUpSuccessed = "Congratulations! Your Snap Music account is set up. Don't forget to install the Snap Music Desktop Client.";
	/**
	 * The Song constant holds TRACK, so labels taken from it read TRACK, not SONG.
	 */
	static public final String Song = "TRACK";
	static public final String SortedBy = "SORTED BY";
	static public final String State = "STATE";
	static public final String Stop = "STOP";
	static public final String Store = "LIBRARY";
	static public final String StoreInfo = "LIBRARY PROFILE";
	static public final String StreamAlbum = "ALBUMS";
	static public final String StreamAll = "ALL MUSIC";
	static public final String StreamArtist = "ARTISTS";
	/**
	 * Ends with a colon so the current bitrate can follow it directly; MusicFolder follows the
	 * same pattern for the save location.
	 */
	static public final String StreamBitrate = "Streaming bitrate:";
	static public final String StreamPlaylst = "PLAYLISTS";
	static public final String StreamSearch = "SEARCH";
	/**
	 * Same text as DownloadTasks; the two are separate fields and differ if only one is edited.
	 */
	static public final String TasksInQueue = "PENDING DOWNLOADS";
	static public final String Title = "TITLE";
	static public final String Update = "UPDATE";
	static public final String UpdateEmailDone = "Your email address has been updated.";
	static public final String UpdateEmailFailed = "Failed to change email address. The email address you entered may be already in use.";
	static public final String UpdatePaswdDescription = "Your password must be a minimum of six characters.";
	static public final String UpdatePaswdDone = "Your password has been updated.";
	static public final String UpdateProfileDone = "Your Snap Music account has been updated successfullly!";
	static public final String UpdateProfileFailed = "The email you entered has already been used.";
	static public final String UpdatePwdFailed = "Failed to change password.";
	static public final String Waiting = "WAITING";
	/**
	 * Four pieces of one welcome line joined around two values: with a user ID X after Part1 and a
	 * count of 3 after Part3 they read Welcome, X! You have 3 new messages in your inbox.
	 */
	static public final String WelcomeInfo_Part1 = "Welcome, ";
	static public final String WelcomeInfo_Part2 = "!";
	static public final String WelcomeInfo_Part3 = " You have ";
	static public final String WelcomeInfo_Part4 = " new messages in your inbox.";
	/**
	 * Starts with a space because it follows an amount; $1.99 plus this text reads $1.99 will be
	 * charged.
	 */
	static public final String WillChargeDescription = " will be charged.";
	static public final String Yes = "YES";
	static public final String ZipCode = "ZIP CODE";
	static public final String RecentlyAdded = "RECENTLY ADDED";
	
	/**
	 * Confirmation questions before clearing the account contact list or the email contact list.
	 */
	static public final String ClearDidiomContacts			 	= "Are you sure you want to clear your Snap Music account contacts list?";
	static public final String ClearEmailContacts				= "Are you sure you want to clear your email contacts list?";
	/**
	 * Has no placeholder; its one-hour figure matches Values.MaxMonthlyFreeMillisecond, 60 * 60 *
	 * 1000 = 3,600,000 ms, and must be edited by hand if that limit changes.
	 */
	static public final String CounterLimitationMsg				= "Free trial is limited to play up to 1 hour per month, you can upgrade to premium version for unlimited streaming.";
	/**
	 * Format string with one %d: String.format(LiteLimitationMsg, 5), with 5 from
	 * Values.LITEDEFAULTTRACKLIMIT, gives play up to 5 tracks; shown unformatted, the literal %d
	 * would appear.
	 */
	static public final String LiteLimitationMsg				= "Lite version is limited to play up to %d tracks, you can upgrade to premium version for unlimited streaming.";
	/**
	 * Same %d scheme as LiteLimitationMsg, but it speaks of a premium account rather than a
	 * premium version.
	 */
	static public final String TrialLimitationMsg				= "Free trial is limited to play up to %d tracks, you can upgrade to premium account for unlimited streaming.";
	/**
	 * Here %d is the number of top tracks in the Song list the trial may play; formatting with 10
	 * gives play top 10 tracks.
	 */
	static public final String TopSongsLimitationMsg			= "Free trial is limited to play top %d tracks in Song list only, you can upgrade to premium account for unlimited streaming.";
	static public final String MusicFolder						= "Music save location:";
}
