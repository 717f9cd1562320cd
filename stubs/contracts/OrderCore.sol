// SPDX-License-Identifier: MIT
// The order core shared by the SCOrder and SCOrderBridge stand-ins; its field order is the one of
// SCOrder.OrderCore's constructor in the Java wrappers.
pragma solidity ^0.8.20;

struct OrderCore {
    bytes32 orderId;
    bytes makerAccount;
    bytes makerReceiver;
    bytes takerAccount;
    bytes takerReceiver;
    uint256 sourceAssetId;
    uint256 targetAssetId;
    uint256 sourceAmount;
    uint256 targetAmount;
    bytes32 hashlock;
    uint256 expirationTime;
}
