package com.galtalin.reflowoven;

/**
 * One profile row of PACKET_SIZE bytes. The second half, bytes 10–19, holds the name characters.
 */
class Profile {

    private final int PACKET_SIZE = 20;
    private final char[] profileName = new char[PACKET_SIZE / 2];

    private String profileListAction;
    private byte[] rowData = new byte[PACKET_SIZE];

    Profile(String string) {
        profileListAction = string;
    }

    /**
     * Set the byte array for the row data
     */
    public void setData(byte[] bytes) {
        rowData = bytes;
        // Copies bytes from index 10 onward into the name. A row of 10 bytes or fewer leaves the
        // name unchanged.
        for (int i = profileName.length; i < rowData.length; i++)
            profileName[i - profileName.length] = (char)rowData[i];
    }

    // Set the profile list action
    void setProfileListAction(String string) {profileListAction = string;}

    // Return the full profile name
    String getProfileName() {
        return String.valueOf(profileName);
    }

    // Return the row data
    byte[] getRowData(){ return rowData;}

    // Return the profile list action
    String getProfileListAction() {return profileListAction;}
}
