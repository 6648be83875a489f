/*
 * Declares a public Target implementation that adds no members.
 */
package uk.co.welnevel.showcaseview.targets;

public class ActionItemTarget implements Target {
}
