package com.solsavia.settlement.utils;

import com.solsavia.settlement.blockchain.generated.scorder.SCOrder;
import com.solsavia.settlement.blockchain.generated.scorderbridge.SCOrderBridge;

import java.math.BigInteger;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

public class TransactionUtils {
    private static final Logger log = LoggerFactory.getLogger(TransactionUtils.class);
    private static final int NONCE_RETRY_MULTIPLIER = 100;

    @FunctionalInterface
    public interface QuadFunction<A, B, C, D, R> {
        R apply(A a, B b, C c, D d);
    }

    @FunctionalInterface
    public interface OrderProcessedPredicate {
        boolean test(Contract contract, byte[] orderId) throws Exception;
    }

    /**
     * Sends a contract transaction with retries and always returns a receipt. If the order is
     * already processed, it returns a synthetic receipt with status 0x1 and hash 0x00. When it
     * gives up, it returns status 0x0 with hash 0x00. With maxRetry <= 0 no send is attempted and
     * the failure receipt comes back at once.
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
        ContractGasProvider gasProvider = null;
        // The chain ID is read once. It picks the gas provider and is also the chain ID the
        // transaction manager signs with.
        BigInteger chainId = web3j.ethChainId().send().getChainId();
        // The listed chain IDs use the fixed DefaultGasProvider; every other chain gets EIP-1559
        // dynamic fees.
        if (chainId.equals(BigInteger.valueOf(60600)) || chainId.equals(BigInteger.valueOf(50600)) ||
            chainId.equals(BigInteger.valueOf(50601)) || chainId.equals(BigInteger.valueOf(60603))) {
            gasProvider = new DefaultGasProvider();
            log.info("order: {} send transaction match bcos chain id: {}, use default gas provider",
                Hex.toHexString(orderId), chainId);
        } else {
            gasProvider = new DynamicEIP1559GasProvider(web3j, chainId.longValue(), PriorityGasProvider.Priority.NORMAL);
            log.info("order: {} send transaction match chain id: {}, use DynamicEIP1559GasProvider",
                Hex.toHexString(orderId), chainId
            );
        }

        // Nonce errors are counted here rather than in retryCount, so they get a separate, larger
        // budget.
        int nonceRetryCount = 0;
        while (retryCount < maxRetry) {
            // Random wait of 100 to 9999 ms before every attempt, including the first, so
            // concurrent senders spread out.
            long delay = 100 + random.nextInt(9900);
            TimeUnit.MILLISECONDS.sleep(delay);
            log.info("第{}次尝试，等待{}毫秒，合约地址：{}, 交易id：{}", retryCount + 1, delay, contractAddress, Hex.toHexString(orderId));
            BigInteger nonce = null;
            try {
                log.info("获取交易计数，地址：{}", credentials.getAddress());
                EthGetTransactionCount ethGetTransactionCount = web3j.ethGetTransactionCount(credentials.getAddress(), DefaultBlockParameterName.LATEST).send();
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
                // FastRawTransactionManager 发送前会自增 nonce，这里先减一
                nonce = nonce.subtract(BigInteger.ONE);
            } catch (Exception e) {
                log.error("获取交易计数异常，第{}次，异常信息：{}", retryCount + 1, e.getMessage(), e);
                retryCount++;
                continue;
            }

            // A new manager is built each attempt so its nonce is reseeded from the fresh on-chain
            // count.
            FastRawTransactionManager rawTransactionManager = new FastRawTransactionManager(
                web3j, credentials, chainId.longValue()
            );
            rawTransactionManager.setNonce(nonce);
            // The contract is reloaded each attempt so a gas provider swapped in by a failed
            // attempt takes effect here.
            Contract contract = contractLoader.apply(contractAddress, web3j, rawTransactionManager, gasProvider);

            // 发送前检查订单是否已处理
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
                    continue;
                }
                // The receipt is looked up on the node again; if it is not found, the attempt
                // counts as failed and is retried.
                EthGetTransactionReceipt txReceipt = web3j.ethGetTransactionReceipt(receipt.getTransactionHash()).send();
                if (txReceipt.getTransactionReceipt().isPresent()) {
                    log.info("交易已经发送，交易回执：{}", txReceipt.getTransactionReceipt().get().toString());
                    return receipt;
                }
                log.info("未找到交易，准备重试，第{}次", retryCount + 1);
            } catch (Exception e) {
                log.error("发送交易失败，第{}次，异常信息：{}", retryCount + 1, e.getMessage(), e);
                String msg = e.getMessage() != null ? e.getMessage() : "";
                // Nonce errors skip the retryCount increment. They stop only after maxRetry * 100
                // of them; for example, maxRetry 3 allows 300.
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
                    continue;
                }
                if (msg.contains("replacement transaction underpriced")) {
                    log.info("替换交易价格过低，使用更高的 gas 价格");
                    // The higher-priority provider only applies from the next attempt, when the
                    // contract is reloaded.
                    gasProvider = new DynamicEIP1559GasProvider(
                        web3j, chainId.longValue(), PriorityGasProvider.Priority.FAST
                    );
                }
                if (msg.contains("transaction gas price below minimum")) {
                    gasProvider = new DynamicEIP1559GasProvider(
                        web3j, chainId.longValue(), PriorityGasProvider.Priority.FAST
                    );
                    log.info("交易 gas price 低于最小值，使用 fast gas provider: {}", PriorityGasProvider.Priority.FAST);
                }
                log.error("发送交易失败，准备退出，第{}次，异常信息：{}", retryCount + 1, msg);
            }
            retryCount++;
        }
        log.error("orderid: {}, 发送交易失败，重试超限", Hex.toHexString(orderId));
        TransactionReceipt receipt = new TransactionReceipt();
        receipt.setStatus("0x0");
        receipt.setTransactionHash("0x00");
        return receipt;
    }

    /**
     * Convert from SCOrderBridge.OrderCore to SCOrder.OrderCore
     */
    public static SCOrder.OrderCore convertBridgeScOrderCoreToOrderCore(SCOrderBridge.OrderCore scOrderCore) {
        // A null input gives null rather than an exception.
        if (scOrderCore == null) {
            return null;
        }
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


    public static boolean checkTransactionReceipt(TransactionReceipt receipt) {
        // A missing receipt counts as failure.
        if (receipt == null) {
            return false;
        }
        return receipt.isStatusOK();
    }
}
