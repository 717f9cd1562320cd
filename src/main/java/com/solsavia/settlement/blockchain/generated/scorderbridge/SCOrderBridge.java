/*
 * Binds Java calls to an order bridge contract at a fixed address. Six write methods each take a
 * 32-byte order id (the two unlocks also take a secret) and return a deferred transaction. state
 * is a read-only eth_call that returns a uint256. Three events, OrderCreated, OrderTaken and
 * OrderCanceled, can each be decoded from a single log or streamed as a Flowable filtered by
 * contract address and signature topic. OrderCreated carries a full OrderCore, which this class
 * only rebuilds from log data. Nothing reaches the chain until a returned RemoteFunctionCall is
 * sent.
 */
package com.solsavia.settlement.blockchain.generated.scorderbridge;

import io.reactivex.Flowable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.web3j.abi.EventEncoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.DynamicStruct;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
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
import org.web3j.tx.Contract;
import org.web3j.tx.TransactionManager;
import org.web3j.tx.gas.ContractGasProvider;

/**
 * <p>Generated with web3j codegen 4.14.0 (SolidityFunctionWrapperGenerator) from the ABI of the
 * stand-in contract in stubs/contracts, without bytecode, then trimmed to the members the service
 * calls.
 */
@SuppressWarnings("rawtypes")
public class SCOrderBridge extends Contract {
    /**
     * Handed to Contract as the binary; instances are built only through load, against an address
     * that already exists.
     */
    public static final String BINARY = "Bin file was not provided";

    /**
     * Function names that, with their argument types, set the call selector. For example,
     * unlockSourceAsset(bytes32,bytes) and lockSourceAsset(bytes32) hash to different selectors,
     * so a wrong name or argument type targets a different function.
     */
    public static final String FUNC_LOCKSOURCEASSET = "lockSourceAsset";

    public static final String FUNC_LOCKTARGETASSET = "lockTargetAsset";

    public static final String FUNC_REFUNDSOURCEASSET = "refundSourceAsset";

    public static final String FUNC_REFUNDTARGETASSET = "refundTargetAsset";

    public static final String FUNC_STATE = "state";

    public static final String FUNC_UNLOCKSOURCEASSET = "unlockSourceAsset";

    public static final String FUNC_UNLOCKTARGETASSET = "unlockTargetAsset";

    /**
     * All three events carry their fields in the log data rather than in topics, so decoding reads
     * non-indexed values; topic 0 is the Keccak-256 hash of the event signature.
     */
    public static final Event ORDERCANCELED_EVENT = new Event("OrderCanceled", 
            Arrays.<TypeReference<?>>asList(new TypeReference<Bytes32>() {}));
    ;

    /**
     * The struct appears as a tuple in OrderCreated's signature:
     * OrderCreated(bytes32,(bytes32,bytes,bytes,bytes,bytes,uint256,uint256,uint256,uint256,bytes32,uint256)).
     * Adding or retyping an OrderCore field therefore changes the topic hash, and the filter below
     * no longer matches.
     */
    public static final Event ORDERCREATED_EVENT = new Event("OrderCreated", 
            Arrays.<TypeReference<?>>asList(new TypeReference<Bytes32>() {}, new TypeReference<OrderCore>() {}));
    ;

    public static final Event ORDERTAKEN_EVENT = new Event("OrderTaken", 
            Arrays.<TypeReference<?>>asList(new TypeReference<Bytes32>() {}));
    ;

    /**
     * Protected and reached through load. This constructor signs with the credentials; the next
     * one hands signing to a TransactionManager.
     */
    protected SCOrderBridge(String contractAddress, Web3j web3j, Credentials credentials,
            ContractGasProvider contractGasProvider) {
        super(BINARY, contractAddress, web3j, credentials, contractGasProvider);
    }

    protected SCOrderBridge(String contractAddress, Web3j web3j,
            TransactionManager transactionManager, ContractGasProvider contractGasProvider) {
        super(BINARY, contractAddress, web3j, transactionManager, contractGasProvider);
    }

    /**
     * Reads the cancelled order's id from the first non-indexed value; the log must have
     * OrderCanceled's layout.
     */
    public static OrderCanceledEventResponse getOrderCanceledEventFromLog(Log log) {
        Contract.EventValuesWithLog eventValues = staticExtractEventParametersWithLog(ORDERCANCELED_EVENT, log);
        OrderCanceledEventResponse typedResponse = new OrderCanceledEventResponse();
        typedResponse.log = log;
        typedResponse.orderId = (byte[]) eventValues.getNonIndexedValues().get(0).getValue();
        return typedResponse;
    }

    public Flowable<OrderCanceledEventResponse> orderCanceledEventFlowable(EthFilter filter) {
        return web3j.ethLogFlowable(filter).map(log -> getOrderCanceledEventFromLog(log));
    }

    /**
     * Selects logs between the two blocks that come from this contract and carry OrderCanceled's
     * hash as topic 0, then reuses the filter-based overload.
     */
    public Flowable<OrderCanceledEventResponse> orderCanceledEventFlowable(
            DefaultBlockParameter startBlock, DefaultBlockParameter endBlock) {
        EthFilter filter = new EthFilter(startBlock, endBlock, getContractAddress());
        filter.addSingleTopic(EventEncoder.encode(ORDERCANCELED_EVENT));
        return orderCanceledEventFlowable(filter);
    }

    /**
     * Position 0 is unwrapped with getValue. Position 1 is cast directly, because the decoded
     * element is itself the OrderCore struct built through its typed constructor.
     */
    public static OrderCreatedEventResponse getOrderCreatedEventFromLog(Log log) {
        Contract.EventValuesWithLog eventValues = staticExtractEventParametersWithLog(ORDERCREATED_EVENT, log);
        OrderCreatedEventResponse typedResponse = new OrderCreatedEventResponse();
        typedResponse.log = log;
        typedResponse.orderId = (byte[]) eventValues.getNonIndexedValues().get(0).getValue();
        typedResponse.orderCore = (OrderCore) eventValues.getNonIndexedValues().get(1);
        return typedResponse;
    }

    /**
     * Each matching log is decoded as it arrives; an exception thrown while decoding ends the
     * Flowable through onError.
     */
    public Flowable<OrderCreatedEventResponse> orderCreatedEventFlowable(EthFilter filter) {
        return web3j.ethLogFlowable(filter).map(log -> getOrderCreatedEventFromLog(log));
    }

    public Flowable<OrderCreatedEventResponse> orderCreatedEventFlowable(
            DefaultBlockParameter startBlock, DefaultBlockParameter endBlock) {
        EthFilter filter = new EthFilter(startBlock, endBlock, getContractAddress());
        filter.addSingleTopic(EventEncoder.encode(ORDERCREATED_EVENT));
        return orderCreatedEventFlowable(filter);
    }

    /**
     * Same layout as OrderCanceled: a single bytes32 id in the log data.
     */
    public static OrderTakenEventResponse getOrderTakenEventFromLog(Log log) {
        Contract.EventValuesWithLog eventValues = staticExtractEventParametersWithLog(ORDERTAKEN_EVENT, log);
        OrderTakenEventResponse typedResponse = new OrderTakenEventResponse();
        typedResponse.log = log;
        typedResponse.orderId = (byte[]) eventValues.getNonIndexedValues().get(0).getValue();
        return typedResponse;
    }

    public Flowable<OrderTakenEventResponse> orderTakenEventFlowable(EthFilter filter) {
        return web3j.ethLogFlowable(filter).map(log -> getOrderTakenEventFromLog(log));
    }

    public Flowable<OrderTakenEventResponse> orderTakenEventFlowable(
            DefaultBlockParameter startBlock, DefaultBlockParameter endBlock) {
        EthFilter filter = new EthFilter(startBlock, endBlock, getContractAddress());
        filter.addSingleTopic(EventEncoder.encode(ORDERTAKEN_EVENT));
        return orderTakenEventFlowable(filter);
    }

    /**
     * Queues lockSourceAsset with only the 32-byte id, which must be exactly 32 bytes or the
     * Bytes32 constructor throws. lockTargetAsset and both refunds below differ only in the
     * function name.
     */
    public RemoteFunctionCall<TransactionReceipt> lockSourceAsset(byte[] orderId) {
        final Function function = new Function(
                FUNC_LOCKSOURCEASSET, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Bytes32(orderId)), 
                Collections.<TypeReference<?>>emptyList());
        return executeRemoteCallTransaction(function);
    }

    public RemoteFunctionCall<TransactionReceipt> lockTargetAsset(byte[] orderId) {
        final Function function = new Function(
                FUNC_LOCKTARGETASSET, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Bytes32(orderId)), 
                Collections.<TypeReference<?>>emptyList());
        return executeRemoteCallTransaction(function);
    }

    public RemoteFunctionCall<TransactionReceipt> refundSourceAsset(byte[] orderId) {
        final Function function = new Function(
                FUNC_REFUNDSOURCEASSET, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Bytes32(orderId)), 
                Collections.<TypeReference<?>>emptyList());
        return executeRemoteCallTransaction(function);
    }

    public RemoteFunctionCall<TransactionReceipt> refundTargetAsset(byte[] orderId) {
        final Function function = new Function(
                FUNC_REFUNDTARGETASSET, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Bytes32(orderId)), 
                Collections.<TypeReference<?>>emptyList());
        return executeRemoteCallTransaction(function);
    }

    /**
     * Read-only; the single input is an unnamed bytes32 key passed as param0, and the uint256
     * result is returned as a BigInteger.
     */
    public RemoteFunctionCall<BigInteger> state(byte[] param0) {
        final Function function = new Function(FUNC_STATE, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Bytes32(param0)), 
                Arrays.<TypeReference<?>>asList(new TypeReference<Uint256>() {}));
        return executeRemoteCallSingleValueReturn(function, BigInteger.class);
    }

    /**
     * Queues unlockSourceAsset with the id and the secret as variable-length bytes, so the secret
     * is readable in the call data once the transaction is sent. unlockTargetAsset is encoded the
     * same way.
     */
    public RemoteFunctionCall<TransactionReceipt> unlockSourceAsset(byte[] orderId, byte[] secret) {
        final Function function = new Function(
                FUNC_UNLOCKSOURCEASSET, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Bytes32(orderId), 
                new org.web3j.abi.datatypes.DynamicBytes(secret)), 
                Collections.<TypeReference<?>>emptyList());
        return executeRemoteCallTransaction(function);
    }

    public RemoteFunctionCall<TransactionReceipt> unlockTargetAsset(byte[] orderId, byte[] secret) {
        final Function function = new Function(
                FUNC_UNLOCKTARGETASSET, 
                Arrays.<Type>asList(new org.web3j.abi.datatypes.generated.Bytes32(orderId), 
                new org.web3j.abi.datatypes.DynamicBytes(secret)), 
                Collections.<TypeReference<?>>emptyList());
        return executeRemoteCallTransaction(function);
    }

    /**
     * Returns a new wrapper on each call; the overload decides whether credentials or a
     * TransactionManager signs.
     */
    public static SCOrderBridge load(String contractAddress, Web3j web3j, Credentials credentials,
            ContractGasProvider contractGasProvider) {
        return new SCOrderBridge(contractAddress, web3j, credentials, contractGasProvider);
    }

    public static SCOrderBridge load(String contractAddress, Web3j web3j,
            TransactionManager transactionManager, ContractGasProvider contractGasProvider) {
        return new SCOrderBridge(contractAddress, web3j, transactionManager, contractGasProvider);
    }

    /**
     * Has only a typed constructor, because this struct is produced only by decoding OrderCreated
     * logs. Each plain field is filled from its component's getValue, in tuple order.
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

    public static class OrderCanceledEventResponse extends BaseEventResponse {
        public byte[] orderId;
    }

    /**
     * Payload of OrderCreated: the id, plus the full order terms decoded from the same log's data.
     */
    public static class OrderCreatedEventResponse extends BaseEventResponse {
        public byte[] orderId;

        public OrderCore orderCore;
    }

    public static class OrderTakenEventResponse extends BaseEventResponse {
        public byte[] orderId;
    }
}
