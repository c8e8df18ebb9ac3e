/*
 * Only checks the response header, keeping just an error code and description; its size is 0.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

public class CollectPlaylist extends BaseObject {

    @Override
    public long calculateMemSize() {
        return 0;
    }

    @Override
    protected void parse(JSONObject json) {
        if (parserResponseHeader(json)) {
            return;
        }
    }
}
