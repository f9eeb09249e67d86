/*
 * Holds one recent share's user text, read and written as JSON by Jackson.
 */
package edu.nornedor.birds.ebird.sharing;

public class SharingReferencedUsers {
    public String users;

    public SharingReferencedUsers() {

    }

    public SharingReferencedUsers(String users) {
        this.users = users;
    }
}
