/*
 * Stand-in for the music library of the user's desktop media server, which the app browses through
 * the stream meta service: tracks read from a catalog file (see data/catalog.tsv), and the
 * searches and lists the meta operations answer from them.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

class Library {
	static final int ALBUM = 1;
	static final int ARTIST = 2;
	static final int PLAYLIST = 3;

	static class Track {
		String id, title, album, artist, genre, audio, cover;
		List<String> playlists = new ArrayList<String>();
		boolean coverOnPc;

		/** The title the screens parse: "Title | Album | Artist | cover on the PC". */
		String listTitle() {
			return title + " | " + album + " | " + artist + " | " + coverOnPc;
		}
	}

	private final File dir;
	private final List<Track> tracks = new ArrayList<Track>();

	Library(File dir) throws Exception {
		this.dir = dir;
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(new File(dir, "catalog.tsv")), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					add(line);
				}
			}
		} finally {
			in.close();
		}
	}

	/** Adds one track given as a catalog line. */
	void add(String line) {
		String[] f = Arrays.copyOf(line.split("\t", -1), 8);
		Track t = new Track();
		t.id = f[0];
		t.title = f[1];
		t.album = f[2];
		t.artist = f[3];
		t.genre = f[4] == null ? "" : f[4];
		if (f[5] != null) {
			for (String p : f[5].split(",")) {
				if (p.trim().length() > 0) {
					t.playlists.add(p.trim());
				}
			}
		}
		t.audio = f[6];
		t.cover = f[7] == null || f[7].length() == 0 ? null : f[7];
		t.coverOnPc = t.cover != null && !t.cover.startsWith("web:");
		tracks.add(t);
	}

	File file(String name) {
		return new File(dir, name.startsWith("web:") ? name.substring(4) : name);
	}

	Track find(String fileId) {
		for (Track t : tracks) {
			if (t.id.equals(fileId)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Tracks whose title contains song, on the album and by the artist named, of the genre named;
	 * an empty value leaves that field free.
	 */
	List<Track> search(String song, String album, String artist, String genre) {
		List<Track> ret = new ArrayList<Track>();
		for (Track t : tracks) {
			if (contains(t.title, song) && same(t.album, album) && same(t.artist, artist)
					&& same(t.genre, genre)) {
				ret.add(t);
			}
		}
		return ret;
	}

	/**
	 * The tracks of one album, artist or playlist. A list title may come whole ("Album | Artist |
	 * true"): its text before the first " | " names the list.
	 */
	List<Track> tracksOf(String listTitle, int listType) {
		String name = listTitle == null ? "" : listTitle.split(" \\| ")[0].trim();
		List<Track> ret = new ArrayList<Track>();
		for (Track t : tracks) {
			if ((listType == ALBUM && t.album.equalsIgnoreCase(name))
					|| (listType == ARTIST && t.artist.equalsIgnoreCase(name))
					|| (listType == PLAYLIST && hasPlaylist(t, name))) {
				ret.add(t);
			}
		}
		return ret;
	}

	/**
	 * Album, artist or playlist titles that contain the text, sorted; albums as "Album | Artist |
	 * cover on the PC", optionally only those by one artist.
	 */
	List<String> lists(String text, int listType, String byArtist) {
		TreeMap<String, String> found = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (Track t : tracks) {
			if (listType == ALBUM && contains(t.album, text) && same(t.artist, byArtist)) {
				String key = t.album + " | " + t.artist;
				boolean onPc = t.coverOnPc || (found.containsKey(key) && found.get(key).endsWith("true"));
				found.put(key, key + " | " + onPc);
			} else if (listType == ARTIST && contains(t.artist, text)) {
				found.put(t.artist, t.artist);
			} else if (listType == PLAYLIST) {
				for (String p : t.playlists) {
					if (contains(p, text)) {
						found.put(p, p);
					}
				}
			}
		}
		return new ArrayList<String>(found.values());
	}

	/** The cover file on the PC for an album by an artist, or null. */
	String pcCover(String album, String artist) {
		for (Track t : tracks) {
			if (t.coverOnPc && t.album.equalsIgnoreCase(album) && t.artist.equalsIgnoreCase(artist)) {
				return t.cover;
			}
		}
		return null;
	}

	/**
	 * Albums (or audiobooks) with a cover whose album and artist words hold every word of the
	 * search term, as { album, artist, cover file }.
	 */
	List<String[]> coverSearch(String term, boolean audiobook) {
		List<String[]> ret = new ArrayList<String[]>();
		List<String> seen = new ArrayList<String>();
		for (Track t : tracks) {
			String words = " " + (t.album + " " + t.artist).toLowerCase(Locale.US) + " ";
			boolean match = t.cover != null && audiobook == "audiobook".equalsIgnoreCase(t.genre)
					&& !seen.contains(words);
			for (String w : term.trim().toLowerCase(Locale.US).split("\\s+")) {
				match = match && words.contains(" " + w + " ");
			}
			if (match) {
				seen.add(words);
				ret.add(new String[] { t.album, t.artist, t.cover });
			}
		}
		return ret;
	}

	/** Whether a file is a cover of the library, so that it may be served. */
	boolean isCover(String name) {
		for (Track t : tracks) {
			if (t.cover != null && file(t.cover).equals(file(name))) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasPlaylist(Track t, String name) {
		for (String p : t.playlists) {
			if (p.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(String value, String text) {
		return text == null || value.toLowerCase(Locale.US).contains(text.trim().toLowerCase(Locale.US));
	}

	private static boolean same(String value, String wanted) {
		return wanted == null || wanted.trim().length() == 0 || value.equalsIgnoreCase(wanted.trim());
	}
}
