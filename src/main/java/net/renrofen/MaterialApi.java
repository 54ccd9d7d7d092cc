/*
 * Contract for loading materials by type and reporting material hits.
 */
package net.renrofen;

import java.util.Set;

public interface MaterialApi extends Presenter {
    void loadMaterials(int type);

    void reportHits(Set ids);

}
