// Stand-in for Minecraft 1.21.1's ServerData (class_642): a server list entry (name and address).
package net.minecraft;

public class class_642 {
    public String field_3752;
    public String field_3761;

    public class_642(String name, String ip) {
        this.field_3752 = name;
        this.field_3761 = ip;
    }
}
