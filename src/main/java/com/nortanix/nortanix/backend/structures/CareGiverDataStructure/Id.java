package com.nortanix.nortanix.backend.structures.CareGiverDataStructure;

/**
 * The "_id" object of CareReceiverData. Nothing reads its contents.
 */
public class Id {
}
