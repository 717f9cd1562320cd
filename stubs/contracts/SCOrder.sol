// SPDX-License-Identifier: MIT
// Stand-in for the SCOrder contract (not in this repo): the order book on the settlement chain,
// for local runs on ganache. Order states are model.OrderStatus codes (plus the end states below);
// side statuses are model.BridgeStatus codes, stored as the service gives them.
pragma solidity ^0.8.20;

import "./OrderCore.sol";

contract SCOrder {
    struct Order {
        OrderCore core;
        uint256 sourceStatus;
        uint256 targetStatus;
    }

    uint256 constant NONE = 0;
    uint256 constant CREATED = 1;
    uint256 constant TAKEN = 2;
    uint256 constant LOCKED = 3;
    uint256 constant TARGET_EXPIRED = 4;
    uint256 constant SOURCE_EXPIRED = 5;
    uint256 constant UNLOCKED = 6;
    uint256 constant REJECTED = 7;
    uint256 constant CANCELED = 8;
    uint256 constant REFUNDED = 9;
    uint256 constant LOCK_FAILED = 10;

    uint256 constant SIDE_LOCKED = 1;   // BridgeStatus.LOCKED
    uint256 constant SIDE_UNLOCKED = 3; // BridgeStatus.UNLOCKED

    mapping(bytes32 => Order) private orders;
    mapping(bytes32 => uint256) private status;
    mapping(bytes32 => bytes) public sourceTxHash;
    mapping(bytes32 => bytes) public targetTxHash;
    mapping(bytes32 => bytes) public secretOf;
    mapping(bytes32 => bytes) public cancelTxId;
    mapping(bytes32 => string) public message;
    bytes32[] private orderIds;

    event OrderTaken(bytes32 orderId);

    function createOrder(OrderCore calldata core) external {
        require(status[core.orderId] == NONE, "order exists");
        orders[core.orderId].core = core;
        status[core.orderId] = CREATED;
        orderIds.push(core.orderId);
    }

    function isOrderExists(bytes32 orderId) external view returns (bool) {
        return status[orderId] != NONE;
    }

    function takeOrder(bytes32 orderId) external {
        end(orderId, TAKEN);
        emit OrderTaken(orderId);
    }

    function rejectOrder(bytes32 orderId) external {
        end(orderId, REJECTED);
    }

    function cancelOrder(bytes32 orderId, bytes calldata txId) external {
        end(orderId, CANCELED);
        cancelTxId[orderId] = txId;
    }

    function lockAsset(bytes32 orderId, bytes calldata sourceHash, bytes calldata targetHash,
                       uint256 sourceStatus, uint256 targetStatus, string calldata note) external {
        require(status[orderId] == TAKEN, "not taken");
        setSides(orderId, sourceHash, targetHash, sourceStatus, targetStatus, note);
        status[orderId] = sourceStatus == SIDE_LOCKED && targetStatus == SIDE_LOCKED ? LOCKED : LOCK_FAILED;
    }

    function unlockAsset(bytes32 orderId, bytes calldata secret, bytes calldata sourceHash, bytes calldata targetHash,
                         uint256 sourceStatus, uint256 targetStatus, string calldata note) external {
        secretOf[orderId] = secret;
        setSides(orderId, sourceHash, targetHash, sourceStatus, targetStatus, note);
        if (sourceStatus == SIDE_UNLOCKED && targetStatus == SIDE_UNLOCKED) {
            status[orderId] = UNLOCKED;
        }
    }

    function refundSourceAsset(bytes32 orderId, bytes calldata txHash, uint256 sourceStatus, string calldata note) external {
        Order storage o = orders[orderId];
        setSides(orderId, txHash, targetTxHash[orderId], sourceStatus, o.targetStatus, note);
        refunded(orderId);
    }

    function refundTargetAsset(bytes32 orderId, bytes calldata txHash, uint256 targetStatus, string calldata note) external {
        Order storage o = orders[orderId];
        setSides(orderId, sourceTxHash[orderId], txHash, o.sourceStatus, targetStatus, note);
        refunded(orderId);
    }

    // A LOCKED order past its expiration reads TARGET_EXPIRED while its target side is locked,
    // then SOURCE_EXPIRED while its source side is.
    function state(bytes32 orderId) public view returns (uint256) {
        uint256 s = status[orderId];
        Order storage o = orders[orderId];
        if (s == LOCKED && block.timestamp > o.core.expirationTime) {
            if (o.targetStatus == SIDE_LOCKED) return TARGET_EXPIRED;
            if (o.sourceStatus == SIDE_LOCKED) return SOURCE_EXPIRED;
        }
        return s;
    }

    function getOrderById(bytes32 orderId) external view returns (Order memory) {
        return orders[orderId];
    }

    function getRefundableOrders(uint256 limit, uint256 wanted) external view
            returns (uint256[] memory sourceStatuses, uint256[] memory targetStatuses, bytes32[] memory ids) {
        sourceStatuses = new uint256[](limit);
        targetStatuses = new uint256[](limit);
        ids = new bytes32[](limit);
        uint256 n = 0;
        for (uint256 i = 0; i < orderIds.length && n < limit; i++) {
            bytes32 id = orderIds[i];
            if (state(id) == wanted) {
                sourceStatuses[n] = orders[id].sourceStatus;
                targetStatuses[n] = orders[id].targetStatus;
                ids[n] = id;
                n++;
            }
        }
        assembly {
            mstore(sourceStatuses, n)
            mstore(targetStatuses, n)
            mstore(ids, n)
        }
    }

    function end(bytes32 orderId, uint256 to) private {
        require(status[orderId] == CREATED, "not created");
        status[orderId] = to;
    }

    function setSides(bytes32 orderId, bytes memory sourceHash, bytes memory targetHash,
                      uint256 sourceStatus, uint256 targetStatus, string calldata note) private {
        orders[orderId].sourceStatus = sourceStatus;
        orders[orderId].targetStatus = targetStatus;
        sourceTxHash[orderId] = sourceHash;
        targetTxHash[orderId] = targetHash;
        message[orderId] = note;
    }

    function refunded(bytes32 orderId) private {
        Order storage o = orders[orderId];
        if (o.sourceStatus != SIDE_LOCKED && o.targetStatus != SIDE_LOCKED) {
            status[orderId] = REFUNDED;
        }
    }
}
