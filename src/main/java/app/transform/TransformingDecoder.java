/*
 * Wraps another decoder and applies an optional list of transformations to the decoded Transformer
 * result.
 */
package app.transform;

import android.net.Uri;

import decoding.StreamDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class TransformingDecoder implements StreamDecoder.Decoder {

    private final StreamDecoder.Decoder decoder;

    private final List transformations;

    public TransformingDecoder(StreamDecoder.Decoder decoder, List transformations) {
        this.decoder = decoder;
        this.transformations = transformations;
    }

    @Override
    public Transformer decode(Uri uri, InputStream inputStream) throws IOException {
        Transformer result = (Transformer) this.decoder.decode(uri, inputStream);
        List list = this.transformations;
        // A null or empty list returns the decoded result unchanged. Otherwise the result's
        // transform output for the list is cast back to Transformer.
        if (list == null || list.isEmpty()) {
            return result;
        }
        return (Transformer) result.transform(this.transformations);
    }
}
