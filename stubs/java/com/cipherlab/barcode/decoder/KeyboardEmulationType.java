package com.cipherlab.barcode.decoder;

/** Stand-in for the CipherLab SDK enum (the values this app sets). */
public enum KeyboardEmulationType { None }
