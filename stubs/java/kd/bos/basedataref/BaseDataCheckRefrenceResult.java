/*
 * Part of the platform stand-in: the finding that a basedata row is referenced.
 */
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
}
