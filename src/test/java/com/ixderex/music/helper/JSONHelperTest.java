/*
 * Parses hand-written JSON responses through the song list and search result models under
 * Robolectric and checks the fields read from each entry. The first case guards against values
 * carried over from one entry to the next. The second shows that an empty ArtistName array yields
 * an empty artist string. A list entry with no artists key instead leaves mArtist null.
 */
package com.ixderex.music.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.model.SearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JSONHelperTest {

    /** A song list entry without artists must not take the previous entry's artist. */
    @Test
    public void eachEntryKeepsOnlyItsOwnValues() {
        MusicList list = new MusicList();
        // The second doc has no artists key at all, so any artist on it could only have come from
        // the first doc.
        list.parse("{\"response\":{\"docs\":[{\"itemID\":\"1\",\"artists\":[{\"name\":\"A\",\"artistID\":\"9\"}],"
                + "\"dataInfo\":{\"name\":\"One\"}},{\"itemID\":\"2\",\"dataInfo\":{\"name\":\"Two\"}}]}}");
        Music first = list.getItems().get(0);
        Music second = list.getItems().get(1);
        assertEquals("A", first.mArtist);
        assertEquals("Two", second.mTitle);
        assertNull(second.mArtist);
        assertNull(second.mArtistId);
    }

    /** A search hit with an empty artist list is still read, with no artist. */
    @Test
    public void searchHitWithAnEmptyArtistListIsReadWithNoArtist() {
        SearchResult result = new SearchResult("song");
        result.parse("{\"response\":{\"numFound\":\"1\",\"docs\":[{\"ItemID\":\"7\",\"Name\":\"Song\",\"ArtistName\":[]}]}}");
        Music hit = result.getItems().get(0);
        assertEquals("Song", hit.mTitle);
        assertEquals("", hit.mArtist);
    }
}
