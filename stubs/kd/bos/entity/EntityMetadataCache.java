// Stand-in for the platform's metadata cache: an entity type is known by its name alone.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }
}
