/*
 * Stand-in for the Umeng update SDK class of the same name, which no reachable registry serves.
 * It is not the real library: the stand-in never has an update, so this carries nothing.
 */
package com.umeng.update;

public class UpdateResponse {
}
