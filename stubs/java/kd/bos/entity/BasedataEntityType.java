/*
 * Part of the platform stand-in: the type of a basedata entity. The stand-in gives every entity
 * this type, as the metadata files do not tell basedata from other entities.
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }
}
