package com.garmevan.cakmade;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * Reads the ID3v2 tags of a track given by http(s) address over the network, as the phone's
 * retriever does (Robolectric's knows only what has been added to it).
 */
@Implements(MediaMetadataRetriever.class)
public class HostMediaMetadataRetriever extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected void setDataSource(String uri, Map<String, String> headers) {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            try (DataInputStream in = new DataInputStream(new URL(uri).openStream())) {
                // The host pulls the tag bytes through this reader, an exact count at a time.
                // readFully throws EOFException on a short stream, and the catch below ends the
                // read.
                DeviceHost.addId3Tags(length -> {
                    final byte[] bytes = new byte[length];
                    in.readFully(bytes);
                    return bytes;
                }, uri);
            } catch (IOException e) {
                // no answer: the retriever knows nothing of this track
            }
        }
        // Every address reaches the superclass, which answers from what it holds for this uri.
        super.setDataSource(uri, headers);
    }
}
