/* Stand-in for the platform's class of this name: the type of a base-data entity ("basedata": true). */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
