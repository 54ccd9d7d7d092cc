/*
 * Takes a list and returns a transformed object; TransformingDecoder passes its transformations.
 */
package app.transform;

import java.util.List;

public interface Transformer {
    Object transform(List list);
}
