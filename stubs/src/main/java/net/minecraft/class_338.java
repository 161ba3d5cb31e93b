// Stand-in for Minecraft 1.21.1's ChatComponent (class_338): only its saved State record is used.
package net.minecraft;

import java.util.List;

public class class_338 {
    /** ChatComponent.State: messages, sent history, delayed deletions. */
    public record class_9477(List<?> messages, List<String> history, List<?> delayedMessageDeletions) {}
}
