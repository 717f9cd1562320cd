/*
 * Stores one block height per chain ID through JPA and only moves it forward.
 * findBlockHeightOrZero gives zero for a chain with no row. updateBlockHeight first tries a
 * conditional update and inserts a row only when the chain has none.
 */
package com.solsavia.settlement.repository;

import com.solsavia.settlement.entity.ChainBlockHeight;

import java.math.BigInteger;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ChainBlockHeightRepository extends JpaRepository<ChainBlockHeight, Long> {
    // 根据链ID查询当前区块高度
    Optional<ChainBlockHeight> findByChainId(byte[] chainId);

    // 如果没找到数据，返回0
    default BigInteger findBlockHeightOrZero(byte[] chainId) {
        return findByChainId(chainId)
                .map(ChainBlockHeight::getBlockNumber)
                .orElse(BigInteger.ZERO);
    }


    // 只更新比当前数据库值大的区块高度
    @Modifying
    @Transactional
    @Query("UPDATE ChainBlockHeight c SET c.blockNumber = :blockNumber " +
            "WHERE c.chainId = :chainId AND c.blockNumber < :blockNumber")
    int updateBlockNumberIfGreater(@Param("chainId") byte[] chainId,
                                   @Param("blockNumber") BigInteger blockNumber);

    // 检查并更新区块高度
    default void updateBlockHeight(byte[] chainId, BigInteger blockNumber) {
        // The conditional UPDATE changes no row in two cases: when the stored height is already
        // equal or higher, and when no row exists. The lookup below tells these apart. For
        // example, with 12 stored and 10 given, zero rows change, the row is found, and it is left
        // as it is.
        int updated = updateBlockNumberIfGreater(chainId, blockNumber);
        // 如果没有更新（区块高度已经存在或更大），检查是否存在记录
        if (updated == 0 && !findByChainId(chainId).isPresent()) {
            // 如果不存在记录，创建新记录
            save(new ChainBlockHeight(chainId, blockNumber));
        }
    }
}
