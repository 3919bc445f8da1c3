/*
 * Turns the server's JSON replies, read token by token from a JsonReader, into model objects,
 * database rows and preference values. Every item-bearing reply funnels through readItem, which
 * fills a NewInfraFileMetaData and keeps the album id and two timestamps beside it in an Item. The
 * list parsers then either collect those models or hand each one to
 * NewInfraLorladorDatabase.insertItem with a caller-supplied timestamp. Each object parser follows
 * the same pattern: beginObject, a loop over names that skips unknown members, then endObject, so
 * the reader ends just past the object it was given. Error bodies are different: they arrive as a
 * whole string and go through org.json.
 */
package com.lorlador.android.api;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.InAppMessage;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the server's JSON replies into the database and the preferences.
 */
public class ParserHelper {

    /**
     * Log tag used by the two parsers that catch read errors themselves.
     */
    private static final String TAG = ParserHelper.class.getSimpleName();

    /** An item of a listing with the columns the model does not hold. */
    static class Item {
        /**
         * Created together with the Item so readItem can fill it in place; this same instance is
         * what parseItem and parseItems return.
         */
        final NewInfraFileMetaData mMeta = new NewInfraFileMetaData();
        String mAlbumId;
        /**
         * Left 0 when the reply has no "modified" member, and written to the database as is.
         */
        long mModified;
        /**
         * Left 0 when the reply has no "original_date" member.
         */
        long mOriginalDate;
    }

    /**
     * JsonReader.nextString throws on a JSON null, so the token is peeked first and consumed with
     * nextNull, letting a null member map to a Java null. A numeric token comes back from
     * nextString in its string form, which lets a size sent as a number still land in the String
     * field mSize.
     */
    private static String nextString(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        return reader.nextString();
    }

    /**
     * Consumes exactly one item object, starting at its opening brace. Members are matched by
     * exact name in any order, and a repeated member overwrites the earlier value. Unknown members
     * are skipped so the reader stays aligned for the next array element.
     */
    static Item readItem(JsonReader reader) throws IOException {
        Item item = new Item();
        NewInfraFileMetaData meta = item.mMeta;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                meta.mId = nextString(reader);
            } else if (name.equals("name")) {
                meta.mName = nextString(reader);
            } else if (name.equals("type")) {
                meta.mType = nextString(reader);
            } else if (name.equals("mime")) {
                meta.mMime = nextString(reader);
            } else if (name.equals("size")) {
                meta.mSize = nextString(reader);
            } else if (name.equals("mirrored")) {
                // Read with nextBoolean and no null check, so a JSON null here throws, unlike the
                // string members.
                meta.mIsMirrored = reader.nextBoolean();
            } else if (name.equals("parent_path_id")) {
                meta.mAbsoluteParentPathId = nextString(reader);
            } else if (name.equals("parent_path")) {
                meta.mAbsoluteParentPath = nextString(reader);
            } else if (name.equals("album_id")) {
                item.mAlbumId = nextString(reader);
            } else if (name.equals("modified")) {
                // Read with nextLong and no null check; a JSON null here throws.
                item.mModified = reader.nextLong();
            } else if (name.equals("original_date")) {
                item.mOriginalDate = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // mParent is the last segment of the parent id path. For "/a1/b2", lastIndexOf gives 3 and
        // substring(4) gives "b2". The root "" gives -1 and substring(0) gives "", and a value
        // with no slash is returned whole. Without parent_path_id, mParent stays null.
        if (meta.mAbsoluteParentPathId != null) {
            int slash = meta.mAbsoluteParentPathId.lastIndexOf('/');
            meta.mParent = meta.mAbsoluteParentPathId.substring(slash + 1);
        }
        return item;
    }

    /** An object holding one item, as rename, move, create folder and upload answer. */
    static NewInfraFileMetaData parseItem(JsonReader reader) throws IOException {
        // Only the metadata is returned; the album id and the two timestamps read into the Item
        // are dropped.
        return readItem(reader).mMeta;
    }

    /** {"items": [item...]}, as search answers. */
    static ArrayList<NewInfraFileMetaData> parseItems(JsonReader reader) throws IOException {
        // Stays empty, not null, when the reply has no "items" member.
        ArrayList<NewInfraFileMetaData> items = new ArrayList<NewInfraFileMetaData>();
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals("items")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    items.add(readItem(reader).mMeta);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return items;
    }

    /**
     * A folder listing {"path": names, "items": [item...]}: each item is written as a child of
     * absoluteParentPathId, stamped timestamp.
     */
    public static void parseDirectory(JsonReader reader, String absoluteParentPathId,
            long timestamp, Context context) throws IOException {
        // Rows are written one by one while reading, so an IOException partway through leaves the
        // items already read in the database.
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(context);
        String path = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("path")) {
                path = nextString(reader);
            } else if (name.equals("items")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Item item = readItem(reader);
                    // The caller's path id replaces whatever the item carried. mParent was already
                    // computed inside readItem from the item's own parent_path_id, so it is not
                    // derived from absoluteParentPathId.
                    item.mMeta.mAbsoluteParentPathId = absoluteParentPathId;
                    // path is set only once its member has been read. If "items" comes before
                    // "path" in the reply, those items are written with a null
                    // mAbsoluteParentPath.
                    item.mMeta.mAbsoluteParentPath = path;
                    // An empty tag, unlike the typeSegment that parseMetaItems writes, lets
                    // folder-listing rows be told apart from meta-folder rows.
                    item.mMeta.mMetaTag = "";
                    db.insertItem(item.mMeta, item.mAlbumId, item.mModified, item.mOriginalDate,
                            timestamp);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * A meta-folder listing {"items": [item...]}: each item is written under typeSegment
     * ("/documents/", "/music/", "/photos/", "/videos/"), stamped timestamp; a photo without an
     * album of its own gets albumId.
     */
    public static void parseMetaItems(JsonReader reader, long timestamp, String typeSegment,
            String albumId, Context context) throws IOException {
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(context);
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals("items")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Item item = readItem(reader);
                    // Unlike parseDirectory, the parent path fields keep whatever the item itself
                    // sent.
                    item.mMeta.mMetaTag = typeSegment;
                    // The fallback applies only when the item had no album_id or a JSON null: an
                    // item with "album_id": "x" keeps x even when albumId is given.
                    db.insertItem(item.mMeta, item.mAlbumId != null ? item.mAlbumId : albumId,
                            item.mModified, item.mOriginalDate, timestamp);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /** {"items": [album...]}, each album stamped timestamp. */
    public static void parsePhotoAlbums(JsonReader reader, long timestamp, Context context)
            throws IOException {
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(context);
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals("items")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Album album = new Album();
                    // Every album written here is tagged "photo", the tag NewInfraFileMetaData
                    // documents for albums.
                    album.mMetaTag = "photo";
                    // Reset for each album so one album's time does not carry over to the next; it
                    // stays 0 if absent.
                    long modified = 0;
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equals("id")) {
                            album.mId = nextString(reader);
                        } else if (name.equals("name")) {
                            album.mName = nextString(reader);
                        } else if (name.equals("parent_path_id")) {
                            album.mAbsoluteParentPathId = nextString(reader);
                        } else if (name.equals("cover_path")) {
                            album.mAlbumCoverPath = nextString(reader);
                        } else if (name.equals("count")) {
                            // Read with nextInt and no null check; a JSON null here throws.
                            album.mCount = reader.nextInt();
                        } else if (name.equals("modified")) {
                            modified = reader.nextLong();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    db.insertAlbum(album, modified, timestamp);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /** {"messages": [message...]}. */
    public static ArrayList<InAppMessage> parseMessage(JsonReader reader, Context context)
            throws IOException {
        ArrayList<InAppMessage> messages = new ArrayList<InAppMessage>();
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals("messages")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // Declared inside the loop so each message starts with nulls and priority 0
                    // rather than the previous message's values.
                    String id = null, title = null, message = null, button = null, url = null;
                    int priority = 0;
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equals("instance_id")) {
                            id = nextString(reader);
                        } else if (name.equals("title")) {
                            title = nextString(reader);
                        } else if (name.equals("message")) {
                            message = nextString(reader);
                        } else if (name.equals("button_text")) {
                            button = nextString(reader);
                        } else if (name.equals("url")) {
                            url = nextString(reader);
                        } else if (name.equals("priority")) {
                            priority = reader.nextInt();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    messages.add(new InAppMessage(id, title, message, button, url, priority));
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return messages;
    }

    /** The profile of the signed-in user, into the preferences. */
    public static void parseProfile(JsonReader reader, Context context) {
        // Each setter runs as soon as its member is read. When an IOException stops the loop, the
        // members before it are already saved. Only IOException is caught; anything else the
        // reader throws reaches the caller.
        ApplicationPreferences prefs = new ApplicationPreferences(context);
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("name")) {
                    prefs.setName(nextString(reader));
                } else if (name.equals("email")) {
                    prefs.setEmail(nextString(reader));
                } else if (name.equals("plan_type")) {
                    prefs.setAccountPlanType(nextString(reader));
                } else if (name.equals("account_state")) {
                    prefs.setAccountState(nextString(reader));
                } else if (name.equals("days_left")) {
                    prefs.setDaysLeft(nextString(reader));
                } else if (name.equals("cta_text")) {
                    prefs.setCTAText(nextString(reader));
                } else if (name.equals("cta_link")) {
                    prefs.setCTAValue(nextString(reader));
                } else if (name.equals("standing_id")) {
                    // Read with nextInt, so this member must be a number, not null.
                    prefs.setAccountUserStandingId(reader.nextInt());
                } else if (name.equals("standing_name")) {
                    prefs.setAccountUserStandingName(nextString(reader));
                } else if (name.equals("warning")) {
                    prefs.setAccountWarning(reader.nextBoolean());
                } else if (name.equals("over_the_limit")) {
                    prefs.setAccountOTL(reader.nextBoolean());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            LogUtil.e(TAG, "Unreadable profile: " + e.getMessage());
        }
    }

    /** The account's content URL, {"content_url": ...}, into the preferences. */
    public static void parseUserContentUrl(JsonReader reader, Context context) {
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("content_url")) {
                    // A preferences object is made only when the member is present; with no
                    // content_url the stored value is left untouched.
                    new ApplicationPreferences(context).setUserContentUrl(nextString(reader));
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            LogUtil.e(TAG, "Unreadable account profile: " + e.getMessage());
        }
    }

    /** {"partner_id", "user_id", "account_id"} of the account profile, in that order. */
    static String[] parseAnalyticsIds(JsonReader reader) throws IOException {
        // Slots follow the order in the doc comment, not the order in the reply; a missing id
        // leaves its slot null.
        String[] ids = new String[3];
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("partner_id")) {
                ids[0] = nextString(reader);
            } else if (name.equals("user_id")) {
                ids[1] = nextString(reader);
            } else if (name.equals("account_id")) {
                ids[2] = nextString(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return ids;
    }

    /** {"access_token", "token_type"}, as sign-in and sign-up answer, into the preferences. */
    static void parseToken(JsonReader reader, Context context) throws IOException {
        // The token and its type are saved as each is read, with no check that both arrived.
        ApplicationPreferences prefs = new ApplicationPreferences(context);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("access_token")) {
                prefs.setAccessToken(nextString(reader));
            } else if (name.equals("token_type")) {
                prefs.setTokenType(nextString(reader));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /** A single string member of an object, such as the share link's "url". */
    static String parseString(JsonReader reader, String member) throws IOException {
        // Null when the member is absent; if the member occurs twice, the later value wins.
        String value = null;
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals(member)) {
                value = nextString(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return value;
    }

    /** The body of a 402 reply, {"error": {"message": ...}}. */
    public static void parseOTLError(NewInfraLorladorResponse response, String body) {
        // A 402 body is read exactly like any other error body.
        parseJsonError(response, body);
    }

    /** An error body {"error": {"message": ...}}; anything else leaves mError null. */
    public static void parseJsonError(NewInfraLorladorResponse response, String body) {
        try {
            // getJSONObject throws JSONException both when the body is not JSON and when "error"
            // is missing or not an object. Either way mError ends null, which also clears an error
            // set by an earlier call on the same response.
            JSONObject error = new JSONObject(body).getJSONObject("error");
            response.mError = new NewInfraLorladorResponse.Error();
            // A missing "message" gives a null mErrorMessage while mError itself is still set.
            response.mError.mErrorMessage = error.optString("message", null);
        } catch (JSONException e) {
            response.mError = null;
        }
    }
}
