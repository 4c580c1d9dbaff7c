/*
 * Part of the platform stand-in: the event of an op plug-in's initialize.
 */
package kd.bos.entity.plugin.args;

public class InitOperationArgs {
}
