/*
 * Stores the last block number recorded for one chain, keyed by the raw chain id bytes. The unique
 * constraint allows at most one row per chain, and updateBlockNumber overwrites that height in
 * place.
 */
package com.solsavia.settlement.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.math.BigInteger;
import java.time.LocalDateTime;

@Entity
@Table(uniqueConstraints = {
        @UniqueConstraint(columnNames = {"chainId"})
})
public class ChainBlockHeight {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private byte[] chainId;

    private BigInteger blockNumber;

    // This is set when the object is built, and updateBlockNumber does not refresh it.
    private LocalDateTime updatedAt = LocalDateTime.now();

    public ChainBlockHeight() {
    }

    public ChainBlockHeight(byte[] chainId, BigInteger blockNumber) {
        this.chainId = chainId;
        this.blockNumber = blockNumber;
    }

    public BigInteger getBlockNumber() {
        return blockNumber;
    }

    public void updateBlockNumber(BigInteger blockNumber) {
        this.blockNumber = blockNumber;
    }
}
