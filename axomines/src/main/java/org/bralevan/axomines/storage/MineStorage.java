/*
 * Persistence contract for mines keyed by name: bulk and single loads, saves, and deletion, with
 * load returning empty when absent.
 */
package org.bralevan.axomines.storage;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.bralevan.axomines.mines.Mine;

public interface MineStorage {

    List<Mine> loadAll();

    void save(Mine mine);

    void saveAll(Collection<Mine> mines);

    void delete(String mineName);

    Optional<Mine> load(String mineName);
}
