/*
 * Binds Java calls to an order contract at a fixed address over JSON-RPC. Each write method packs
 * its arguments into ABI-typed values under a function name and returns a deferred transaction.
 * Each read method returns a deferred eth_call whose output is decoded into Java values or into
 * the nested Order and OrderCore structs. Nothing reaches the chain until the returned
 * RemoteFunctionCall is sent. Instances come only from load, which takes a Web3j client, either
 * credentials or a transaction manager, and a gas provider. OrderTaken logs can be decoded one at
 * a time or streamed as a Flowable filtered by contract address and event signature.
 */
package com.solsavia.settlement.blockchain.generated.scorder;

import io.reactivex.Flowable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import org.web3j.abi.EventEncoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Bool;
import org.web3j.abi.datatypes.DynamicArray;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.DynamicStruct;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Bytes32;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameter;
import org.web3j.protocol.core.RemoteFunctionCall;
import org.web3j.protocol.core.methods.request.EthFilter;
import org.web3j.protocol.core.methods.response.BaseEventResponse;
import org.web3j.protocol.core.methods.response.Log;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.tuples.generated.Tuple3;
import org.web3j.tx.Contract;
import org.web3j.tx.TransactionManager;
import org.web3j.tx.gas.ContractGasProvider;

/**
 * <p>Generated with web3j codegen 4.14.0 (SolidityFunctionWrapperGenerator) from the ABI of the
 * stand-in contract in stubs/contracts, without bytecode, then trimmed to the members the service
 * calls.
 */
@SuppressWarnings("rawtypes")
public class SCOrder extends Contract {
    /**
     * Handed to the Contract superclass as the contract binary; instances here are built only
     * through load, against an address that already exists.
     */
    public static final String BINARY = "Bin file was not provided";

    /**
     * Each FUNC_ constant is the on-chain function name, and together with the argument types it
     * fixes the call selector. For example, cancelOrder(bytes32,bytes) is hashed with Keccak-256
     * and the first 4 bytes lead the call data, so renaming a constant changes the selector that
     * is sent.
     */
    public static final String FUNC_CANCELORDER = "cancelOrder";

    public static final String FUNC_CREATEORDER = "createOrder";

    public static final String FUNC_GETORDERBYID = "getOrderById";

    public static final String FUNC_GETREFUNDABLEORDERS = "getRefundableOrders";

    public static final String FUNC_ISORDEREXISTS = "isOrderExists";

    public static final String FUNC_LOCKASSET = "lockAsset";

    public static final String FUNC_REFUNDSOURCEASSET = "refundSourceAsset";

    public static final String FUNC_REFUNDTARGETASSET = "refundTargetAsset";

    public static final String FUNC_REJECTORDER = "rejectOrder";

    public static final String FUNC_STATE = "state";

    public static final String FUNC_TAKEORDER = "takeOrder";

    public static final String FUNC_UNLOCKASSET = "unlockAsset";

    /**
     * OrderTaken declares one non-indexed bytes32, so the order id travels in the log data and not
     * in the topics; topic 0 is the Keccak-256 hash of OrderTaken(bytes32).
     */
    public static final Event ORDERTAKEN_EVENT = new Event("OrderTaken", 
            Arrays.<TypeReference<?>>asList(new TypeReference<Bytes32>() {}));
    ;

    /**
     * Both constructors are protected and reached through load. This one signs with the given
     * credentials; the next hands signing and nonce handling to the supplied TransactionManager.
     */
    protected SCOrder(String contractAddress, Web3j web3j, Credentials credentials,
            ContractGasProvider contractGasProvider) {
        super(BINARY, contractAddress, web3j, credentials, contractGasProvider);
    }

    protected SCOrder(String contractAddress, Web3j web3j, TransactionManager transactionManager,
            ContractGasProvider contractGasProvider) {
        super(BINARY, contractAddress, web3j, transactionManager, contractGasProvider);
    }

    /**
     * Decodes one log against OrderTaken's layout and reads the id from the first non-indexed
     * value. The raw log is kept on the response so callers can reach its block and transaction
     * data.
     */
    public static OrderTakenEventResponse getOrderTakenEventFromLog(Log log) {
        Contract.EventValuesWithLog eventValues = staticExtractEventParametersWithLog(ORDERTAKEN_EVENT, log);
        OrderTakenEventResponse typedResponse = new OrderTakenEventResponse();
        typedResponse.log = log;
        typedResponse.orderId = (byte[]) eventValues.getNonIndexedValues().get(0).getValue();
        return typedResponse;
    }

    /**
     * Maps every log the filter yields through the single-log decoder. A filter that also matches
     * other events would feed them into this same OrderTaken decoder.
     */
    public Flowable<OrderTakenEventResponse> orderTakenEventFlowable(EthFilter filter) {
        return web3j.ethLogFlowable(filter).map(log -> getOrderTakenEventFromLog(log));
    }

    /**
     * Limits the stream to logs between the two block bounds that come from this contract's
     * address and carry OrderTaken's signature as topic 0, then reuses the filter-based overload.
     */
    public Flowable<OrderTakenEventResponse> orderTakenEventFlowable(
            DefaultBlockParameter startBlock, DefaultBlockParameter endBlock) {
        EthFilter filter = new EthFilter(startBlock, endBlock, getContractAddress());
        filter.addSingleTopic(EventEncoder.encode(ORDERTAKEN_EVENT));
        return orderTakenEventFlowable(filter);
    }

    /**
     * Queues cancelOrder with a fixed 32-byte order id and a variable-length transaction id. Every
     * orderId in this class must be exactly 32 bytes, or building the Bytes32 throws before
     * anything is sent.
     */
    public RemoteFunctionCall<TransactionReceipt> cancelOrder(byte[] orderId, byte[] txId) {
        final Function function = new Function(
                FUNC_CANCELORDER, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Bytes32(orderId), 
                new org.web3j.abi.datatypes.DynamicBytes(txId)), 
                Collections.<TypeReference<?>>emptyList());
        return executeRemoteCallTransaction(function);
    }

    /**
     * Passes the whole OrderCore as a single tuple argument. Because the struct holds dynamic
     * bytes fields, it is encoded as an offset in the head, with its contents appended after.
     */
    public RemoteFunctionCall<TransactionReceipt> createOrder(OrderCore core) {
        final Function function = new Function(
                FUNC_CREATEORDER, 
                Arrays.<Type>asList(core), 
                Collections.<TypeReference<?>>emptyList());
        return executeRemoteCallTransaction(function);
    }

    /**
     * Read-only: runs eth_call and decodes the returned tuple into an Order, through Order's
     * ABI-typed constructor and, for the nested core, OrderCore's ABI-typed one.
     */
    public RemoteFunctionCall<Order> getOrderById(byte[] orderId) {
        final Function function = new Function(FUNC_GETORDERBYID, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Bytes32(orderId)), 
                Arrays.<TypeReference<?>>asList(new TypeReference<Order>() {}));
        return executeRemoteCallSingleValueReturn(function, Order.class);
    }

    /**
     * Read-only call with two uint256 inputs that returns three dynamic arrays: two of uint256 and
     * one of bytes32. They are unwrapped into BigInteger and byte[] lists inside a Tuple3, in the
     * order the contract returns them. A negative limit or wanted, or one wider than 256 bits,
     * fails when its Uint256 is built.
     */
    public RemoteFunctionCall<Tuple3<List<BigInteger>, List<BigInteger>, List<byte[]>>> getRefundableOrders(
            BigInteger limit, BigInteger wanted) {
        final Function function = new Function(FUNC_GETREFUNDABLEORDERS, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Uint256(limit), 
                new org.web3j.abi.datatypes.generated.Uint256(wanted)), 
                Arrays.<TypeReference<?>>asList(new TypeReference<DynamicArray<Uint256>>() {}, new TypeReference<DynamicArray<Uint256>>() {}, new TypeReference<DynamicArray<Bytes32>>() {}));
        // A custom Callable is needed because the single-value helpers cannot return three
        // outputs; the call runs only when the RemoteFunctionCall is sent.
        return new RemoteFunctionCall<Tuple3<List<BigInteger>, List<BigInteger>, List<byte[]>>>(function,
                new Callable<Tuple3<List<BigInteger>, List<BigInteger>, List<byte[]>>>() {
                    @Override
                    public Tuple3<List<BigInteger>, List<BigInteger>, List<byte[]>> call() throws
                            Exception {
                        // Decodes the outputs against the three TypeReferences above.
                        // results.get(i) follows that declaration order, so reordering the
                        // references would put the wrong list in each tuple slot.
                        List<Type> results = executeCallMultipleValueReturn(function);
                        return new Tuple3<List<BigInteger>, List<BigInteger>, List<byte[]>>(
                                convertToNative((List<Uint256>) results.get(0).getValue()), 
                                convertToNative((List<Uint256>) results.get(1).getValue()), 
                                convertToNative((List<Bytes32>) results.get(2).getValue()));
                    }
                });
    }

    /**
     * Read-only; the decoded bool is converted to a Java Boolean.
     */
    public RemoteFunctionCall<Boolean> isOrderExists(byte[] orderId) {
        final Function function = new Function(FUNC_ISORDEREXISTS, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Bytes32(orderId)), 
                Arrays.<TypeReference<?>>asList(new TypeReference<Bool>() {}));
        return executeRemoteCallSingleValueReturn(function, Boolean.class);
    }

    /**
     * Queues lockAsset with the order id, two variable-length hash byte arrays, two uint256 status
     * codes and a UTF-8 note. The argument order here is the encoding order and must match the
     * contract's parameter order.
     */
    public RemoteFunctionCall<TransactionReceipt> lockAsset(byte[] orderId, byte[] sourceHash,
            byte[] targetHash, BigInteger sourceStatus, BigInteger targetStatus, String note) {
        final Function function = new Function(
                FUNC_LOCKASSET, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Bytes32(orderId), 
                new org.web3j.abi.datatypes.DynamicBytes(sourceHash), 
                new org.web3j.abi.datatypes.DynamicBytes(targetHash), 
                new org.web3j.abi.datatypes.generated.Uint256(sourceStatus), 
                new org.web3j.abi.datatypes.generated.Uint256(targetStatus), 
                new org.web3j.abi.datatypes.Utf8String(note)), 
                Collections.<TypeReference<?>>emptyList());
        return executeRemoteCallTransaction(function);
    }

    /**
     * Queues refundSourceAsset with a transaction hash, a new source status and a note.
     * refundTargetAsset below has the same shape for the target side.
     */
    public RemoteFunctionCall<TransactionReceipt> refundSourceAsset(byte[] orderId, byte[] txHash,
            BigInteger sourceStatus, String note) {
        final Function function = new Function(
                FUNC_REFUNDSOURCEASSET, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Bytes32(orderId), 
                new org.web3j.abi.datatypes.DynamicBytes(txHash), 
                new org.web3j.abi.datatypes.generated.Uint256(sourceStatus), 
                new org.web3j.abi.datatypes.Utf8String(note)), 
                Collections.<TypeReference<?>>emptyList());
        return executeRemoteCallTransaction(function);
    }

    public RemoteFunctionCall<TransactionReceipt> refundTargetAsset(byte[] orderId, byte[] txHash,
            BigInteger targetStatus, String note) {
        final Function function = new Function(
                FUNC_REFUNDTARGETASSET, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Bytes32(orderId), 
                new org.web3j.abi.datatypes.DynamicBytes(txHash), 
                new org.web3j.abi.datatypes.generated.Uint256(targetStatus), 
                new org.web3j.abi.datatypes.Utf8String(note)), 
                Collections.<TypeReference<?>>emptyList());
        return executeRemoteCallTransaction(function);
    }

    /**
     * Queues rejectOrder with only the 32-byte id; takeOrder below is encoded the same way under a
     * different name.
     */
    public RemoteFunctionCall<TransactionReceipt> rejectOrder(byte[] orderId) {
        final Function function = new Function(
                FUNC_REJECTORDER, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Bytes32(orderId)), 
                Collections.<TypeReference<?>>emptyList());
        return executeRemoteCallTransaction(function);
    }

    /**
     * Read-only; returns the order's state as a uint256 converted to BigInteger, with no mapping
     * to named states in this class.
     */
    public RemoteFunctionCall<BigInteger> state(byte[] orderId) {
        final Function function = new Function(FUNC_STATE, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Bytes32(orderId)), 
                Arrays.<TypeReference<?>>asList(new TypeReference<Uint256>() {}));
        return executeRemoteCallSingleValueReturn(function, BigInteger.class);
    }

    public RemoteFunctionCall<TransactionReceipt> takeOrder(byte[] orderId) {
        final Function function = new Function(
                FUNC_TAKEORDER, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Bytes32(orderId)), 
                Collections.<TypeReference<?>>emptyList());
        return executeRemoteCallTransaction(function);
    }

    /**
     * Queues unlockAsset. The secret is sent as plain bytes in the call data, alongside both
     * hashes, both statuses and the note, so it becomes readable in the transaction once it is
     * sent.
     */
    public RemoteFunctionCall<TransactionReceipt> unlockAsset(byte[] orderId, byte[] secret,
            byte[] sourceHash, byte[] targetHash, BigInteger sourceStatus, BigInteger targetStatus,
            String note) {
        final Function function = new Function(
                FUNC_UNLOCKASSET, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Bytes32(orderId), 
                new org.web3j.abi.datatypes.DynamicBytes(secret), 
                new org.web3j.abi.datatypes.DynamicBytes(sourceHash), 
                new org.web3j.abi.datatypes.DynamicBytes(targetHash), 
                new org.web3j.abi.datatypes.generated.Uint256(sourceStatus), 
                new org.web3j.abi.datatypes.generated.Uint256(targetStatus), 
                new org.web3j.abi.datatypes.Utf8String(note)), 
                Collections.<TypeReference<?>>emptyList());
        return executeRemoteCallTransaction(function);
    }

    /**
     * Returns a new wrapper on each call; the choice of overload decides whether signing uses
     * these credentials or a TransactionManager.
     */
    public static SCOrder load(String contractAddress, Web3j web3j, Credentials credentials,
            ContractGasProvider contractGasProvider) {
        return new SCOrder(contractAddress, web3j, credentials, contractGasProvider);
    }

    public static SCOrder load(String contractAddress, Web3j web3j,
            TransactionManager transactionManager, ContractGasProvider contractGasProvider) {
        return new SCOrder(contractAddress, web3j, transactionManager, contractGasProvider);
    }

    /**
     * Order terms shared by createOrder input and getOrderById output. The superclass holds the
     * ABI-typed components that are encoded; the public fields keep plain Java copies for callers.
     */
    public static class OrderCore extends DynamicStruct {
        public byte[] orderId;

        public byte[] makerAccount;

        public byte[] makerReceiver;

        public byte[] takerAccount;

        public byte[] takerReceiver;

        public BigInteger sourceAssetId;

        public BigInteger targetAssetId;

        public BigInteger sourceAmount;

        public BigInteger targetAmount;

        public byte[] hashlock;

        public BigInteger expirationTime;

        /**
         * Native constructor used to build createOrder input. It wraps each value in its ABI type,
         * so orderId and hashlock must be 32 bytes, and the ids, amounts and expirationTime must
         * be non-negative and fit in 256 bits.
         */
        public OrderCore(byte[] orderId, byte[] makerAccount, byte[] makerReceiver,
                byte[] takerAccount, byte[] takerReceiver, BigInteger sourceAssetId,
                BigInteger targetAssetId, BigInteger sourceAmount, BigInteger targetAmount,
                byte[] hashlock, BigInteger expirationTime) {
            // The component order here is the tuple order on the wire and must match the
            // contract's struct field order; the typed constructor below passes the same order.
            super(new org.web3j.abi.datatypes.generated.Bytes32(orderId), 
                    new org.web3j.abi.datatypes.DynamicBytes(makerAccount), 
                    new org.web3j.abi.datatypes.DynamicBytes(makerReceiver), 
                    new org.web3j.abi.datatypes.DynamicBytes(takerAccount), 
                    new org.web3j.abi.datatypes.DynamicBytes(takerReceiver), 
                    new org.web3j.abi.datatypes.generated.Uint256(sourceAssetId), 
                    new org.web3j.abi.datatypes.generated.Uint256(targetAssetId), 
                    new org.web3j.abi.datatypes.generated.Uint256(sourceAmount), 
                    new org.web3j.abi.datatypes.generated.Uint256(targetAmount), 
                    new org.web3j.abi.datatypes.generated.Bytes32(hashlock), 
                    new org.web3j.abi.datatypes.generated.Uint256(expirationTime));
            // The public fields only mirror the arguments. Reassigning a field later does not
            // change the components already passed to super, and those components are what get
            // encoded.
            this.orderId = orderId;
            this.makerAccount = makerAccount;
            this.makerReceiver = makerReceiver;
            this.takerAccount = takerAccount;
            this.takerReceiver = takerReceiver;
            this.sourceAssetId = sourceAssetId;
            this.targetAssetId = targetAssetId;
            this.sourceAmount = sourceAmount;
            this.targetAmount = targetAmount;
            this.hashlock = hashlock;
            this.expirationTime = expirationTime;
        }

        /**
         * Typed constructor that the ABI decoder calls to rebuild an OrderCore from returned data;
         * each plain field is filled from its component's getValue.
         */
        public OrderCore(Bytes32 orderId, DynamicBytes makerAccount, DynamicBytes makerReceiver,
                DynamicBytes takerAccount, DynamicBytes takerReceiver, Uint256 sourceAssetId,
                Uint256 targetAssetId, Uint256 sourceAmount, Uint256 targetAmount, Bytes32 hashlock,
                Uint256 expirationTime) {
            super(orderId, makerAccount, makerReceiver, takerAccount, takerReceiver, sourceAssetId, targetAssetId, sourceAmount, targetAmount, hashlock, expirationTime);
            this.orderId = orderId.getValue();
            this.makerAccount = makerAccount.getValue();
            this.makerReceiver = makerReceiver.getValue();
            this.takerAccount = takerAccount.getValue();
            this.takerReceiver = takerReceiver.getValue();
            this.sourceAssetId = sourceAssetId.getValue();
            this.targetAssetId = targetAssetId.getValue();
            this.sourceAmount = sourceAmount.getValue();
            this.targetAmount = targetAmount.getValue();
            this.hashlock = hashlock.getValue();
            this.expirationTime = expirationTime.getValue();
        }
    }

    /**
     * Outer tuple returned by getOrderById: the nested core followed by two uint256 status codes,
     * decoded in that order.
     */
    public static class Order extends DynamicStruct {
        public OrderCore core;

        public BigInteger sourceStatus;

        public BigInteger targetStatus;

        /**
         * Only a typed constructor exists, so an Order is built by decoding. The statuses are
         * unwrapped to BigInteger, while core stays as the decoded struct.
         */
        public Order(OrderCore core, Uint256 sourceStatus, Uint256 targetStatus) {
            super(core, sourceStatus, targetStatus);
            this.core = core;
            this.sourceStatus = sourceStatus.getValue();
            this.targetStatus = targetStatus.getValue();
        }
    }

    /**
     * Holds the decoded order id; the inherited log field carries the raw log.
     */
    public static class OrderTakenEventResponse extends BaseEventResponse {
        public byte[] orderId;
    }
}
