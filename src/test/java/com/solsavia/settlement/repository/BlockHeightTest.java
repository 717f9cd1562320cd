/*
 * Tests that the stored height per chain never moves down, and that the manager commits a height
 * only when every height between the last committed one and it has succeeded. The first test calls
 * the repository directly. The second seeds 10, marks 11 to 14 pending, then reports results out
 * of order, checking both the manager and the stored row. Each test uses its own chain id, so
 * their rows stay apart.
 */
package com.solsavia.settlement.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsavia.settlement.service.BlockHeightUpdateManager;

import java.math.BigInteger;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stored heights and BlockHeightUpdateManager on an in-memory H2. Each repository call runs in its
 * own transaction, as in the service.
 */
@DataJpaTest
@Transactional(propagation = Propagation.NOT_SUPPORTED)
class BlockHeightTest {

    @Autowired
    ChainBlockHeightRepository repo;

    @Test
    void updateBlockHeightInsertsForANewChainThenOnlyRaises() {
        byte[] chainId = {9, 1};
        // An unseen chain reads as zero rather than failing.
        assertEquals(BigInteger.ZERO, repo.findBlockHeightOrZero(chainId));
        repo.updateBlockHeight(chainId, BigInteger.valueOf(100));
        // 90 is below the stored 100, so the row stays at 100.
        repo.updateBlockHeight(chainId, BigInteger.valueOf(90));
        assertEquals(BigInteger.valueOf(100), repo.findBlockHeightOrZero(chainId));
        repo.updateBlockHeight(chainId, BigInteger.valueOf(101));
        assertEquals(BigInteger.valueOf(101), repo.findBlockHeightOrZero(chainId));
    }

    @Test
    void managerCommitsOnlyConsecutiveSuccesses() {
        byte[] chainId = {9, 2};
        repo.updateBlockHeight(chainId, height(10));
        // The manager writes through the same repository, so its commits can be read back from
        // repo.
        BlockHeightUpdateManager manager = new BlockHeightUpdateManager(repo);
        for (int h = 11; h <= 14; h++) {
            manager.markPendingHeight(chainId, height(h));
        }
        assertEquals(Set.of(height(11), height(12), height(13), height(14)), manager.getPendingHeights(chainId));

        // 11 未完成, 12 等待
        manager.markSuccess(chainId, height(12));
        // 12 has succeeded, but 11 is still pending, so the commit stays at the seeded 10.
        assertEquals(height(10), manager.getLastCommittedHeight(chainId));
        assertTrue(manager.isSuccessHeight(chainId, height(12)));
        assertFalse(manager.isPendingHeight(chainId, height(12)));

        // With 11 done, the gap closes and the commit moves from 10 past 11 to 12.
        manager.markSuccessHeight(chainId, height(11));
        assertEquals(height(12), manager.getLastCommittedHeight(chainId));

        // 失败的 13 挡住 14
        manager.markFailedHeight(chainId, height(13));
        manager.markSuccess(chainId, height(14));
        assertTrue(manager.isFailedHeight(chainId, height(13)));
        assertEquals(height(12), manager.getLastCommittedHeight(chainId));
        // The stored row matches the manager, so the blocked 14 was never written.
        assertEquals(height(12), repo.findBlockHeightOrZero(chainId));

        // Once 13 succeeds, 13 and 14 both commit, moving 12 to 14 and leaving nothing pending.
        manager.markSuccess(chainId, height(13));
        assertEquals(height(14), repo.findBlockHeightOrZero(chainId));
        assertTrue(manager.getPendingHeights(chainId).isEmpty());

        // 同一区块的第二个事件, 或重放的旧高度, 不挡住后面的高度
        manager.markSuccess(chainId, height(14));
        manager.markSuccess(chainId, height(12));
        manager.markSuccess(chainId, height(15));
        assertEquals(height(15), repo.findBlockHeightOrZero(chainId));
    }

    private static BigInteger height(int h) {
        return BigInteger.valueOf(h);
    }
}
