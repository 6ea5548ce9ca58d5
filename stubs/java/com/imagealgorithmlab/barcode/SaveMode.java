package com.imagealgorithmlab.barcode;

/** Stand-in for the CoAsia engine library's image-saving modes (part of a device's library). */
public enum SaveMode {
    NOTSAVE, SAVEPREVIEWLASTBMP, SAVEDECODESUCCESSLASTBMP, SAVEPREVIEWALLBMP, SAVEDECODESUCCESSALLBMP
}
