/*
 * Sends one contract transaction for an order, with randomized waits and retries. The gas provider
 * is chosen once from the node's chain id. Each attempt fetches a nonce, builds a fresh
 * FastRawTransactionManager, loads the contract through a caller-supplied loader, and sends only
 * if a caller predicate says the order is not yet processed. Errors from fetching the nonce and
 * sending inside the loop become retries or a synthetic receipt with status "0x0" rather than
 * exceptions, and checkTransactionReceipt reads that status as failure. The file also converts
 * bridge order cores to order cores and declares the two callback interfaces that sendTxWithRetry
 * takes.
 */
package com.solsavia.settlement.utils;

import com.solsavia.settlement.blockchain.generated.scorder.SCOrder;
import com.solsavia.settlement.blockchain.generated.scorderbridge.SCOrderBridge;

import java.math.BigInteger;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;
import org.bouncycastle.util.encoders.Hex;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.RemoteCall;
import org.web3j.protocol.core.methods.response.EthChainId;
import org.web3j.protocol.core.methods.response.EthGetTransactionCount;
import org.web3j.protocol.core.methods.response.EthGetTransactionReceipt;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.tx.Contract;
import org.web3j.tx.FastRawTransactionManager;
import org.web3j.tx.TransactionManager;
import org.web3j.tx.gas.ContractGasProvider;
import org.web3j.tx.gas.DefaultGasProvider;
import org.web3j.tx.gas.DynamicEIP1559GasProvider;
import org.web3j.tx.gas.PriorityGasProvider;

@Slf4j
public class TransactionUtils {

    /**
     * Nonce errors get a separate budget of maxRetry times this value. For example, maxRetry 3
     * tolerates 300 nonce errors, and the 301st makes the method return the failure receipt.
     */
    private static final int NONCE_RETRY_MULTIPLIER = 100;

    /**
     * 包含nonce等重试发送交易
     *
     * @param contractAddress            合约地址
     * @param web3j                      web3j对象
     * @param credentials                凭证
     * @param contractLoader             合约加载器
     * @param txSupplierFunc             交易供应者
     * @param orderId                    订单ID
     * @param maxRetry                   最大重试次数
     * @param isOrderProcessedPredicate  订单是否已处理的判断逻辑
     * @return 交易回执
     * @throws Exception 发送交易异常
     */
    public static TransactionReceipt sendTxWithRetry(
            String contractAddress,
            Web3j web3j,
            Credentials credentials,
            QuadFunction<String, Web3j, TransactionManager, ContractGasProvider, Contract> contractLoader,
            Function<Contract, RemoteCall<TransactionReceipt>> txSupplierFunc,
            byte[] orderId,
            int maxRetry,
            OrderProcessedPredicate isOrderProcessedPredicate
    ) throws Exception {
        log.info("发送交易，合约地址：{}, 订单 id：{}", contractAddress, Hex.toHexString(orderId));
        Random random = new Random();
        int retryCount = 0;

        // The chain id is fetched once, outside the loop. It selects the gas provider and is also
        // the chain id FastRawTransactionManager signs with on every attempt.
        EthChainId ethChainId = web3j.ethChainId().send();
        ContractGasProvider gasProvider;
        BigInteger chainId = ethChainId.getChainId();
        // bcos 链使用默认 gas provider，其他链使用 DynamicEIP1559GasProvider
        if (chainId.equals(BigInteger.valueOf(60600L))
                || chainId.equals(BigInteger.valueOf(50600L))
                || chainId.equals(BigInteger.valueOf(50601L))
                || chainId.equals(BigInteger.valueOf(60603L))
        ) {
            log.info("order: {} send transaction match bcos chain id: {}, use default gas provider", Hex.toHexString(orderId), chainId);
            gasProvider = new DefaultGasProvider();
        } else {
            log.info("order: {} send transaction match chain id: {}, use DynamicEIP1559GasProvider", Hex.toHexString(orderId), chainId);
            // This provider queries the node for EIP-1559 fees at NORMAL priority. The catch block
            // below may replace it with a FAST one for later attempts.
            gasProvider = new DynamicEIP1559GasProvider(
                    web3j,
                    chainId.longValue(),
                    PriorityGasProvider.Priority.NORMAL
            );
        }

        // Kept apart from retryCount so that nonce collisions, which can recur many times, do not
        // use up the ordinary retry budget.
        int nonceRetryCount = 0; // nonce 错误重试计数
        while (retryCount < maxRetry) {
            // Every attempt, including the first, waits a random 100 to 9999 ms. This spreads out
            // concurrent senders that share the same account.
            long delay = 100 + random.nextInt(9900);
            TimeUnit.MILLISECONDS.sleep(delay);
            log.info("第{}次尝试，等待{}毫秒，合约地址：{}, 交易id：{}", retryCount + 1, delay, contractAddress, Hex.toHexString(orderId));

            BigInteger nonce;
            try {
                log.info("获取交易计数，地址：{}", credentials.getAddress());
                // The transaction count at LATEST is the next nonce the chain expects from this
                // address.
                EthGetTransactionCount ethGetTransactionCount = web3j.ethGetTransactionCount(
                        credentials.getAddress(), DefaultBlockParameterName.LATEST).send();
                if (ethGetTransactionCount.hasError()) {
                    log.error("获取交易计数失败，错误：{}", ethGetTransactionCount.getError().getMessage());
                    retryCount++;
                    continue;
                }
                nonce = ethGetTransactionCount.getTransactionCount();
                log.info("获取到交易计数：{}, 地址：{}", nonce, credentials.getAddress());
                if (nonce == null) {
                    log.error("获取到的交易计数为空");
                    retryCount++;
                    continue;
                }
                // FastRawTransactionManager adds one to a nonce set on it before signing. Storing
                // the count minus one therefore makes the first send use the count itself, for
                // example count 7 is stored as 6 and signed as 7.
                nonce = nonce.subtract(BigInteger.ONE);
            } catch (Exception e) {
                log.error("获取交易计数异常，第{}次，异常信息：{}", retryCount + 1, e.getMessage(), e);
                retryCount++;
                continue;
            }

            // A new manager is built each attempt so that its nonce reflects the count just
            // fetched, not one left over from a failed attempt.
            FastRawTransactionManager rawTransactionManager = new FastRawTransactionManager(web3j, credentials, chainId.longValue());
            rawTransactionManager.setNonce(nonce);

            // The loader binds this attempt's manager and gas provider to the contract, so the
            // call from txSupplierFunc is signed and priced with them.
            Contract contract = contractLoader.apply(contractAddress, web3j, rawTransactionManager, gasProvider);

            // The predicate runs before every send. A transaction that landed during an earlier
            // attempt therefore stops any resend, and the method returns a synthetic receipt. Its
            // status "0x1" passes checkTransactionReceipt, but its hash "0x00" names no real
            // transaction. Exceptions from the predicate or the loader are outside the try blocks
            // and propagate to the caller.
            if (isOrderProcessedPredicate.test(contract, orderId)) {
                log.info("订单已同步，无需重复发送");
                TransactionReceipt receipt = new TransactionReceipt();
                receipt.setStatus("0x1");
                receipt.setTransactionHash("0x00");
                return receipt;
            }

            try {
                log.info("发送交易，合约地址：{}, 订单 id：{}", contractAddress, Hex.toHexString(orderId));
                TransactionReceipt receipt = txSupplierFunc.apply(contract).send();
                if (receipt == null) {
                    log.error("发送交易失败，返回的 receipt 为 null");
                    // TODO: 这里需要判断状态吗？
                    retryCount++;
                    continue;
                }
                // The receipt is looked up again by hash on the node. If the node has none, the
                // attempt counts as a retry.
                EthGetTransactionReceipt txReceipt = web3j.ethGetTransactionReceipt(receipt.getTransactionHash()).send();
                if (txReceipt.getTransactionReceipt().isPresent()) {
                    log.info("交易已经发送，交易回执：{}", txReceipt.getTransactionReceipt().get().toString());
                    return receipt;
                } else {
                    log.info("未找到交易，准备重试，第{}次", retryCount + 1);
                }
            } catch (Exception e) {
                log.error("发送交易失败，第{}次，异常信息：{}", retryCount + 1, e.getMessage(), e);
                String msg = e.getMessage() != null ? e.getMessage() : "";
                // nonce 错误特殊处理
                if (msg.contains("nonce") || msg.contains("Nonce") || msg.contains("nonce check failed")) {
                    log.warn("nonce 错误，准备重试，第{}次，异常信息：{}", retryCount + 1, msg);
                    nonceRetryCount++;
                    if (nonceRetryCount > maxRetry * NONCE_RETRY_MULTIPLIER) {
                        log.error("nonce 错误，重试次数超过限制，准备退出，第{}次，异常信息：{}", retryCount + 1, msg);
                        TransactionReceipt receipt = new TransactionReceipt();
                        receipt.setStatus("0x0");
                        receipt.setTransactionHash("0x00");
                        return receipt;
                    }
                    // nonce 错误不计入 retryCount
                    continue;
                }
                // The FAST provider replaces gasProvider for all later attempts. This also applies
                // on the four chain ids that started with DefaultGasProvider. The attempt still
                // counts one retry below.
                if (msg.contains("replacement transaction underpriced")) {
                    log.info("替换交易价格过低，使用更高的 gas 价格");
                    gasProvider = new DynamicEIP1559GasProvider(
                            web3j, chainId.longValue(), PriorityGasProvider.Priority.FAST);
                }
                if (msg.contains("transaction gas price below minimum")) {
                    gasProvider = new DynamicEIP1559GasProvider(
                            web3j,
                            chainId.longValue(),
                            PriorityGasProvider.Priority.FAST);
                    log.info("交易 gas price 低于最小值，使用 fast gas provider: {}", PriorityGasProvider.Priority.FAST);
                }
                log.error("发送交易失败，准备退出，第{}次，异常信息：{}", retryCount + 1, msg);
            }
            // Fetch failures, a missing receipt and non-nonce send errors each consume one retry.
            // Nonce errors skip this line; a null receipt counts its retry above.
            retryCount++;
        }
        // Reached only when maxRetry ordinary failures have been counted. A maxRetry of zero or
        // less returns here without sending.
        log.error("orderid: {}, 发送交易失败，重试超限", Hex.toHexString(orderId));
        TransactionReceipt receipt = new TransactionReceipt();
        receipt.setStatus("0x0");
        receipt.setTransactionHash("0x00");
        return receipt;
    }

    /**
     * 检查交易回执是否成功
     */
    public static boolean checkTransactionReceipt(TransactionReceipt receipt) {
        // A null receipt counts as failure. The synthetic receipts from sendTxWithRetry resolve by
        // their status, with "0x1" true and "0x0" false.
        if (receipt == null) {
            return false;
        }
        return receipt.isStatusOK();
    }

    /**
     * 为 SCOrderBridge.OrderCore 创建到 SCOrder.OrderCore 的转换方法
     */
    public static SCOrder.OrderCore convertBridgeScOrderCoreToOrderCore(SCOrderBridge.OrderCore scOrderCore) {
        if (scOrderCore == null) {
            return null;
        }
        // Copies the fields in the order the SCOrder.OrderCore constructor takes them. Byte-array
        // fields are passed as the same references, and a null input gives a null result.
        return new SCOrder.OrderCore(
                scOrderCore.orderId,
                scOrderCore.makerAccount,
                scOrderCore.makerReceiver,
                scOrderCore.takerAccount,
                scOrderCore.takerReceiver,
                scOrderCore.sourceAssetId,
                scOrderCore.targetAssetId,
                scOrderCore.sourceAmount,
                scOrderCore.targetAmount,
                scOrderCore.hashlock,
                scOrderCore.expirationTime
        );
    }

    /**
     * 四参数函数式接口
     *
     * @param <A> 第一个参数类型
     * @param <B> 第二个参数类型
     * @param <C> 第三个参数类型
     * @param <D> 第四个参数类型
     * @param <R> 返回值类型
     */
    @FunctionalInterface
    public interface QuadFunction<A, B, C, D, R> {
        /**
         * Used by sendTxWithRetry as the contract loader, taking the address, client, transaction
         * manager and gas provider in that order.
         */
        R apply(A a, B b, C c, D d);
    }

    /**
     * 订单处理状态判断接口
     */
    @FunctionalInterface
    public interface OrderProcessedPredicate {
        /**
         * The check may throw, and sendTxWithRetry does not catch that exception, so it ends the
         * send instead of being retried.
         */
        boolean test(Contract contract, byte[] orderId) throws Exception;
    }

}
