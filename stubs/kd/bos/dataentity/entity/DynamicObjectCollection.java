/*
 * Stand-in for the platform's DynamicObjectCollection: the rows of an entry, or a query's result.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
