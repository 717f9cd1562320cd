/*
 * Tracks which block heights are pending, succeeded or failed for each chain, and keeps a
 * committed height that advances only through an unbroken run of successes, writing it through the
 * repository. Chains are keyed by the Base64 text of their ID bytes, and each chain gets its own
 * ReentrantLock, so calls for different chains do not wait on each other. The synchronized blocks
 * on the maps only guard creating entries; the sets themselves are read and changed under the
 * chain lock. The committed height is loaded from the repository the first time a chain needs it,
 * as zero if no row exists.
 */
package com.solsavia.settlement.service;

import com.solsavia.settlement.repository.ChainBlockHeightRepository;

import java.math.BigInteger;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 线程安全、快速定位最后确认高度的区块高度管理器，支持确保区块高度的连续性。
 * 可以管理多个链的区块高度。
 * 提供了标记待处理、成功和失败的区块高度的方法，确保区块高度的顺序性和一致性。
 */
@Service
public class BlockHeightUpdateManager {

    private static final Logger log = LoggerFactory.getLogger(BlockHeightUpdateManager.class);

    /**
     * Successes not yet folded into the committed height. It is a TreeSet, so first() reaches the
     * lowest waiting height.
     */
    private final Map<String, NavigableSet<BigInteger>> successHeightsMap = new HashMap<>();
    /**
     * Heights marked pending and not yet resolved; markSuccess and markFailed remove heights from
     * it.
     */
    private final Map<String, Set<BigInteger>> pendingHeightsMap = new HashMap<>();
    /**
     * Failed heights are only added and queried; nothing here removes them, and they do not move
     * the committed height.
     */
    private final Map<String, Set<BigInteger>> failedHeightsMap = new HashMap<>();
    /**
     * In-memory committed height per chain, seeded from the repository on first use.
     */
    private final Map<String, BigInteger> lastCommittedHeightMap = new HashMap<>();
    /**
     * One lock per chain key, created on demand and never removed.
     */
    private final Map<String, ReentrantLock> lockMap = new HashMap<>();
    private final ChainBlockHeightRepository repo;

    public BlockHeightUpdateManager(ChainBlockHeightRepository repo) {
        this.repo = repo;
    }

    /**
     * Writes the height straight to the repository, which only raises the stored value, and leaves
     * the pending, success and cached committed maps untouched. The warning in finally is logged
     * on every call, even when the write throws.
     */
    public void setBlockNumber(byte[] chainId, BigInteger blockNumber) {
        try {
            repo.updateBlockHeight(chainId, blockNumber);
            log.info("更新链{}的区块高度为{}", Hex.toHexString(chainId), blockNumber);
        }finally {
            log.warn("请注意，setBlockNumber方法已被弃用，请使用markPending、markSuccess等方法来管理区块高度的状态。");
        }
    }

    /**
     * Base64 of the raw bytes gives equal keys for equal ID contents. A byte[] map key would
     * compare by identity, so two arrays with the same bytes would not match.
     */
    private String key(byte[] chainId) {
        return Base64.getEncoder().encodeToString(chainId);
    }

    /**
     * Synchronizing on lockMap makes two threads that ask for a new chain at the same time get the
     * same lock object.
     */
    private ReentrantLock getLock(String key) {
        synchronized (lockMap) {
            return lockMap.computeIfAbsent(key, k -> new ReentrantLock());
        }
    }

    private NavigableSet<BigInteger> getSuccessSet(String key) {
        synchronized (successHeightsMap) {
            return successHeightsMap.computeIfAbsent(key, k -> new TreeSet<>());
        }
    }

    private Set<BigInteger> getPendingSet(String key) {
        synchronized (pendingHeightsMap) {
            return pendingHeightsMap.computeIfAbsent(key, k -> new HashSet<>());
        }
    }

    private Set<BigInteger> getFailedSet(String key) {
        synchronized (failedHeightsMap) {
            return failedHeightsMap.computeIfAbsent(key, k -> new HashSet<>());
        }
    }

    /**
     * The repository lookup runs inside computeIfAbsent only on a chain's first call, while the
     * map monitor is held.
     */
    private BigInteger getLastCommitted(String key, byte[] chainId) {
        synchronized (lastCommittedHeightMap) {
            return lastCommittedHeightMap.computeIfAbsent(key, k -> repo.findBlockHeightOrZero(chainId));
        }
    }

    private void setLastCommitted(String key, BigInteger height) {
        synchronized (lastCommittedHeightMap) {
            lastCommittedHeightMap.put(key, height);
        }
    }

    /**
     * 标记某个区块为待处理状态。
     *
     * @param chainId 链的ID
     * @param height  区块高度
     */
    public void markPending(byte[] chainId, BigInteger height) {
        String k = key(chainId);
        ReentrantLock lock = getLock(k);
        lock.lock();
        try {
            getPendingSet(k).add(height);
            log.info("markPending: chainId={}, height={}", Hex.toHexString(chainId), height);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 标记某个区块为成功状态，并更新区块高度。
     *
     * @param chainId 链的ID
     * @param height  区块高度
     */
    public void markSuccess(byte[] chainId, BigInteger height) {
        String k = key(chainId);
        ReentrantLock lock = getLock(k);
        lock.lock();
        try {
            // Removing from pending first means the height is not in both pending and success when
            // this call returns.
            getPendingSet(k).remove(height);
            getSuccessSet(k).add(height);

            // Advance the committed height only through consecutive successes. E.g. committed 10,
            // successes {11, 12, 14}: commits 12 and keeps {14} until 13 succeeds. A height at or
            // below the committed one (a second event of that block, a replay) is dropped.
            BigInteger lastCommitted = getLastCommitted(k, chainId);
            while (!getSuccessSet(k).isEmpty()) {
                BigInteger next = getSuccessSet(k).first();
                // Heights at or below the committed one are discarded without changing it.
                if (next.compareTo(lastCommitted) <= 0) {
                    getSuccessSet(k).pollFirst(); // 已提交
                } else if (next.compareTo(lastCommitted.add(BigInteger.ONE)) == 0) {
                    lastCommitted = next;
                    getSuccessSet(k).pollFirst(); // remove
                } else {
                    // A gap in the heights: stop and leave this height and all higher ones
                    // waiting.
                    break;
                }
            }
            setLastCommitted(k, lastCommitted);
            // The write runs even when nothing advanced. The repository then leaves an equal or
            // higher row alone, or creates a row if the chain has none.
            repo.updateBlockHeight(chainId, lastCommitted);

            log.info("markSuccess: chainId={}, height={}, lastCommitted={}", Hex.toHexString(chainId), height, lastCommitted);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 标记某个区块为失败状态。
     *
     * @param chainId 链的ID
     * @param height  区块高度
     */
    public void markFailed(byte[] chainId, BigInteger height) {
        String k = key(chainId);
        ReentrantLock lock = getLock(k);
        lock.lock();
        try {
            // A failed height leaves pending but never enters the success set. Commits above it
            // stay stalled until markSuccess is called for that height.
            getPendingSet(k).remove(height);
            getFailedSet(k).add(height);
            log.info("markFailed: chainId={}, height={}", k, height);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 获取某个链的待处理区块高度集合。
     *
     * @param chainId 链的ID
     * @return 待处理区块高度集合
     */
    public Set<BigInteger> getPendingHeights(byte[] chainId) {
        String k = key(chainId);
        ReentrantLock lock = getLock(k);
        lock.lock();
        try {
            // Returns a copy taken under the lock, so callers can iterate it without holding the
            // lock and do not see later changes.
            return new HashSet<>(getPendingSet(k));
        } finally {
            lock.unlock();
        }
    }

    /**
     * 获取某个链的最后确认区块高度。
     *
     * @param chainId 链的ID
     * @return 最后确认的区块高度
     */
    public BigInteger getLastCommittedHeight(byte[] chainId) {
        String k = key(chainId);
        // Reads without the chain lock, from the synchronized committed map. It can return the
        // value from just before a concurrent markSuccess stores its result.
        return getLastCommitted(k, chainId);
    }

    /**
     * 标记某个区块为待处理状态，与markPending功能一致。
     *
     * @param chainId 链的ID
     * @param height  区块高度
     */
    public void markPendingHeight(byte[] chainId, BigInteger height) {
        markPending(chainId, height);
    }

    /**
     * 标记某个区块为成功状态，与markSuccess功能一致。
     *
     * @param chainId 链的ID
     * @param height  区块高度
     */
    public void markSuccessHeight(byte[] chainId, BigInteger height) {
        markSuccess(chainId, height);
    }

    /**
     * 标记某个区块为失败状态，与markFailed功能一致。
     *
     * @param chainId 链的ID
     * @param height  区块高度
     */
    public void markFailedHeight(byte[] chainId, BigInteger height) {
        markFailed(chainId, height);
    }

    /**
     * 检查某个区块高度是否处于待处理状态。
     *
     * @param chainId 链的ID
     * @param height  区块高度
     * @return 如果区块高度处于待处理状态，返回true，否则返回false
     */
    public boolean isPendingHeight(byte[] chainId, BigInteger height) {
        String k = key(chainId);
        ReentrantLock lock = getLock(k);
        lock.lock();
        try {
            boolean result = getPendingSet(k).contains(height);
            log.debug("isPendingHeight: chainId={}, height={}, result={}", k, height, result);
            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 检查某个区块高度是否处于成功状态。
     *
     * @param chainId 链的ID
     * @param height  区块高度
     * @return 如果区块高度处于成功状态，返回true，否则返回false
     */
    public boolean isSuccessHeight(byte[] chainId, BigInteger height) {
        String k = key(chainId);
        ReentrantLock lock = getLock(k);
        lock.lock();
        try {
            // True only for successes still waiting behind a gap. Once a height is committed it is
            // polled out of the set, and this returns false.
            boolean result = getSuccessSet(k).contains(height);
            log.debug("isSuccessHeight: chainId={}, height={}, result={}", k, height, result);
            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 检查某个区块高度是否处于失败状态。
     *
     * @param chainId 链的ID
     * @param height  区块高度
     * @return 如果区块高度处于失败状态，返回true，否则返回false
     */
    public boolean isFailedHeight(byte[] chainId, BigInteger height) {
        String k = key(chainId);
        ReentrantLock lock = getLock(k);
        lock.lock();
        try {
            boolean result = getFailedSet(k).contains(height);
            log.debug("isFailedHeight: chainId={}, height={}, result={}", k, height, result);
            return result;
        } finally {
            lock.unlock();
        }
    }
}
