/*
 * Declares a source UUID that implementing objects expose for reading and replacement.
 */
package com.brarelin.client.color;

import java.util.UUID;

public interface ColorSourceCarrier {
    UUID brarelin$getSourceUuid();

    void brarelin$setSourceUuid(UUID sourceUuid);
}
