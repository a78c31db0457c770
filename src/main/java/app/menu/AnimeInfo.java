package app.menu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One anime as a source knows it: what its list shows, its details and its episodes. Each source
 * fills the fields its own code names. The JSON form (toJson / fromJson) holds every field under
 * its own name and is what AnimeStorage keeps and the maker's list and detail hosts answer.
 */
public class AnimeInfo {

    /**
     * One server of an episode: its page and the playable links found on it. urls, sources and
     * videos are the same list as links, under the names other sources' code uses.
     */
    public static class ServerLink {
        public String name = "";
        public String url = "";
        public String link = "";
        public List<String> links = new ArrayList<>();
        public transient List<String> urls = links;
        public transient List<String> sources = links;
        public transient List<String> videos = links;
    }

    /**
     * ServerLink under the name the Indonesian source uses: it adds nothing.
     */
    public static class Server extends ServerLink {
    }

    /**
     * One episode: its name (or title), its page (url or link), its date and its servers.
     */
    public static class Episode {
        public String name = "";
        public String title = "";
        public String url = "";
        public String link = "";
        public String date = "";
        public String type = "";
        public String referer = "";
        public List<ServerLink> servers = new ArrayList<>();
    }

    // The title: the key of the stored copy and of the lists (name, id or title, by source).
    public String name = "";
    public String id = "";
    public String title = "";
    public String otherName = "";
    public String altTitle = "";
    public String alter = "";

    // The page and the pictures.
    public String url = "";
    public String link = "";
    public String referer = "";
    public String imageUrl = "";
    public String cover = "";
    public String poster = "";

    // The details shown for the anime.
    public String description = "";
    public String summary = "";
    public String synopsis = "";
    public String plot = "";
    public String extraInfo = "";
    public String genres = "";
    public String genre = "";
    public String type = "";
    public String status = "";
    public String statusCode = "";
    public String states = "";
    public String author = "";
    public String studio = "";
    public String country = "";
    public String language = "";
    public String duration = "";
    public String trailer = "";
    public String rating = "";
    public String views = "";
    public String year = "";
    public String serie = "";
    public String published = "";
    public String releaseDate = "";
    public String aired = "";

    // The newest episode (firstEpisode*: the first of the list, which is the newest).
    public String episodeTitle = "";
    public String episodeName = "";
    public String latestEpisode = "";
    public String latestEpisodeTitle = "";
    public String latestEpisodeUrl = "";
    public String recentEpisode = "";
    public String recentEpisodeUrl = "";
    public String firstEpisode = "";
    public String firstEpisodeLink = "";
    public String firstEpisodeCover = "";
    public String lastEpisodeDate = "";
    public String lastDate = "";

    // When the details were last fetched (ms), by source.
    public long lastUpdate;
    public long lastFetched;
    public long fetchedAt;

    // The user's lists and the new-episode flag, by source.
    public boolean favorite;
    public boolean followed;
    public boolean follow;
    public boolean updated;
    public boolean hasUpdate;
    public boolean hasNewEpisode;

    public List<Episode> episodes = new ArrayList<>();

    /**
     * The title the source keys this anime by: name, else id, else title.
     */
    public String key() {
        return !name.isEmpty() ? name : !id.isEmpty() ? id : title;
    }

    /**
     * Two entries are one anime when their keys match ignoring case.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof AnimeInfo && key().toLowerCase(Locale.ROOT).equals(((AnimeInfo) o).key().toLowerCase(Locale.ROOT));
    }

    @Override
    public int hashCode() {
        return key().toLowerCase(Locale.ROOT).hashCode();
    }

    public JSONObject toJson() {
        try {
            return write(this);
        } catch (JSONException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A field missing from the JSON keeps its default.
     */
    public static AnimeInfo fromJson(JSONObject json) throws JSONException {
        try {
            return read(json, new AnimeInfo());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every public field but the aliases: strings, numbers and flags as they are, lists as arrays
     * of strings or of objects.
     */
    private static JSONObject write(Object o) throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject();
        for (Field field : o.getClass().getFields()) {
            if (Modifier.isTransient(field.getModifiers())) continue;
            Object value = field.get(o);
            if (value instanceof List) {
                JSONArray array = new JSONArray();
                for (Object item : (List<?>) value) array.put(item instanceof String ? item : write(item));
                value = array;
            }
            json.put(field.getName(), value);
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static <T> T read(JSONObject json, T o) throws JSONException, ReflectiveOperationException {
        for (Field field : o.getClass().getFields()) {
            String key = field.getName();
            if (Modifier.isTransient(field.getModifiers()) || !json.has(key)) continue;
            Class<?> type = field.getType();
            if (type == String.class) field.set(o, json.getString(key));
            else if (type == long.class) field.setLong(o, json.getLong(key));
            else if (type == boolean.class) field.setBoolean(o, json.getBoolean(key));
            else {
                // The list is filled in place, so its aliases stay the same object.
                List<Object> list = (List<Object>) field.get(o);
                Class<?> item = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                JSONArray array = json.getJSONArray(key);
                for (int i = 0; i < array.length(); i++) {
                    list.add(item == String.class ? array.getString(i) : read(array.getJSONObject(i), item.getDeclaredConstructor().newInstance()));
                }
            }
        }
        return o;
    }
}
