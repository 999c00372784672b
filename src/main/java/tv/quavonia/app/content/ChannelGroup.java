/*
 * Empty class with no fields or methods.
 */
package tv.quavonia.app.content;

public class ChannelGroup {
}
