package net.beltaza.billford.lib.storage;

import java.util.Map;

/**
 * A store of flat records: namespace -> key -> fields. Called from the server thread and the save
 * thread alike.
 */
public interface Storage {

    /** Every record of the namespace, key -> fields. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** The fields of one record, or an empty map. */
    Map<String, String> read(String namespace, String key);

    /** Replaces one record. */
    void write(String namespace, String key, Map<String, String> fields);

    void delete(String namespace, String key);

    /** Makes every write so far durable. */
    void flush();

    void close();
}
