// Stand-in for Minecraft 1.21.1's CommonListenerCookie (class_8675): what a play listener starts from.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Map;

public record class_8675(GameProfile localGameProfile, class_7975 telemetryManager, class_5455.class_6890 receivedRegistries,
                         class_7699 enabledFeatures, String serverBrand, class_642 serverData, class_437 postDisconnectScreen,
                         Map<class_2960, byte[]> serverCookies, class_338.class_9477 chatState, boolean strictErrorHandling,
                         Map<String, String> customReportDetails, class_9782 serverLinks) {
}
