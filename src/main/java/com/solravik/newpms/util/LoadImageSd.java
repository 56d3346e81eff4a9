package com.solravik.newpms.util;

/**
 * Loader of images kept on the SD card. Its only user (NewMsgActivity) creates one and never
 * calls it, so it has no members yet.
 */
public class LoadImageSd {
}
