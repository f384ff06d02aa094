package com.elvevio.tridentity_headless.util

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.elvevio.tridentity_headless.model.Bank
import com.elvevio.tridentity_headless.model.BankDeregStatus
import com.elvevio.tridentity_headless.model.Card
import com.elvevio.tridentity_headless.model.Customer
import com.elvevio.tridentity_headless.model.CustomerData

/**
 * All customer data is held as one JSON string through PrefsUtil. Every change reads the whole
 * string, edits a copy, and writes the whole string back.
 */
class CustomerPreferenceManager(private val context: Context) {
    private val gson: Gson = GsonBuilder()
        .disableHtmlEscaping() // Prevent HTML escaping
        .create()

    /**
     * Save customer data as JSON.
     */
    fun saveCustomerData(customerData: CustomerData): Boolean {
        val prefs = PrefsUtil(context)

        // Any failure while serialising or saving is reported as false, never thrown.
        return try {
            val jsonString = gson.toJson(customerData)
            prefs.saveCustomerData(jsonString)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Get all stored customer data.
     */
    fun getCustomerData(): CustomerData? {
        val prefs = PrefsUtil(context)

        return try {
            val jsonString = prefs.getCustomerData()
            // A null or empty stored string means "no data", the same as a parse failure below.
            if (jsonString.isNullOrEmpty()) return null

            gson.fromJson(jsonString, CustomerData::class.java)
        } catch (e: JsonSyntaxException) {
            e.message
            null
        } catch (e: ClassCastException) {
            e.message
            null
        } catch (e: Exception) {
            e.message
            null
        }
    }

    /**
     * Update specific customer details.
     */
    fun updateCustomer(customerId: String, updatedCustomer: Customer): Boolean {
        // An unknown customerId leaves the list unchanged, but it is still saved and true is
        // returned.
        val customerData = getCustomerData() ?: return false

        // Find and replace the customer
        val updatedCustomers = customerData.customer.map { customer ->
            if (customer.customerId == customerId) updatedCustomer else customer
        }

        val updatedData = customerData.copy(customer = updatedCustomers)
        return saveCustomerData(updatedData)
    }

    /**
     * Function to update bank details.
     */
    fun updateBank(customerId: String, bankId: String, updatedBank: Bank): Boolean {
        // Returns false only when nothing is stored or the save fails. An unmatched customer or
        // bank still rewrites the unchanged data.
        val customerData = getCustomerData() ?: return false

        // Update the bank inside the specified customer
        val updatedCustomers = customerData.customer.map { customer ->
            if (customer.customerId == customerId) {
                val updatedBanks = customer.banks.map { bank ->
                    if (bank.bankid == bankId) updatedBank else bank
                }
                customer.copy(banks = updatedBanks)
            } else {
                customer
            }
        }

        val updatedData = customerData.copy(customer = updatedCustomers)
        return saveCustomerData(updatedData)
    }

    // Check whether a customer with the given customerId exists
    fun isCustomerExists(customerId: String): Boolean {
        val customerData = getCustomerData() ?: return false
        return customerData.customer.any { it.customerId == customerId }
    }

    // Add the newCustomer object into the existing customer list
    fun addCustomer(newCustomer: Customer): Boolean {
        // If the stored JSON cannot be parsed, it is treated as absent and overwritten with a list
        // holding only newCustomer.
        val customerData = getCustomerData() ?: CustomerData(emptyList())  // Get existing data or create new

        // Check if the customer already exists
        if (isCustomerExists(newCustomer.customerId)) {
            return false
        }

        // Add the new customer to the list
        val updatedCustomers = customerData.customer + newCustomer

        // Create updated data object
        val updatedData = customerData.copy(customer = updatedCustomers)

        // Save the updated data to storage
        return saveCustomerData(updatedData)
    }

    // Check whether the bankId exists for a specific customer
    fun isBankExistsForCustomer(customerId: String, bankId: String): Boolean {
        val customerData = getCustomerData() ?: return false

        // Check if the specified customer contains the given bankId
        val customer = customerData.customer.find { it.customerId == customerId }
        return customer?.banks?.any { it.bankid == bankId } ?: false
    }

    // Check whether the cardId exists in a specific bank of a customer
    fun isCardExistsForBank(customerId: String, bankId: String, cardId: String): Boolean {
        val customer = getCustomerById(customerId) ?: return false  // Get the customer by ID
        val bank = customer.banks.find { it.bankid == bankId } ?: return false  // Get the bank by ID in that customer
        return bank.cards.any { it.cardid == cardId }  // Check if card exists
    }

    // Check whether the customer's bank uses the ML-DSA signing algorithm
    fun isAlgoForCustomer(customerId: String, bankId: String): Boolean {
        val customerData = getCustomerData() ?: return false

        // Check if the specified customer contains the given bankId
        val customer = customerData.customer.find { it.customerId == customerId }
        // The algorithm name must match "ML-DSA" exactly, case included.
        return customer?.banks?.any { it.bankid == bankId && it.signingAlgo == "ML-DSA" } ?: false
    }




    // Add the bank to a specific customer
    fun addBankToCustomer(customerId: String, newBank: Bank): Boolean {
        // With nothing stored this returns false rather than creating a customer. Bank ids are
        // unique per customer only.
        val customerData = getCustomerData() ?: return false

        // Check if the bank already exists for this customer
        if (isBankExistsForCustomer(customerId, newBank.bankid)) {
            return false // Bank already exists, no need to add
        }

        // If customerId is not found, nothing is added, yet the save still runs and can return
        // true.
        val updatedCustomers = customerData.customer.map { customer ->
            if (customer.customerId == customerId) {
                val updatedBanks = customer.banks + newBank
                customer.copy(banks = updatedBanks)
            } else customer
        }

        val updatedData = customerData.copy(customer = updatedCustomers)
        return saveCustomerData(updatedData)
    }



    // Function to know Bank Id is marked for deregistration or not
    fun isBankMarkedForDeregistration(customerId: String, bankId: String): Boolean {
        val customerData = getCustomerData() ?: return false

        // Check every matching customer for the bank marked for deregistration
        return customerData.customer.any { customer ->
            customer.customerId == customerId && customer.banks.any { it.bankid == bankId && it.dereg }
        }
    }



    // Function to validate Card Id
    fun validateCardId(cardId: String): Boolean {
        // This searches every bank of every customer, so a cardId counts as valid whichever
        // customer holds it.
        val customerData = getCustomerData() ?: return false

        // Check if any bank in any customer contains the given cardId
        return customerData.customer.any { customer ->
            customer.banks.any { bank ->
                bank.cards.any { it.cardid == cardId }
            }
        }
    }

    // Function to add the card for particular bank for particular customer
    fun addCardToBank(customerId: String, bankId: String, newCard: Card): Boolean {
        val customerData = getCustomerData() ?: return false

        val updatedCustomers = customerData.customer.map { customer ->
            if (customer.customerId == customerId) {
                // map is inline, so the `return false` on a duplicate card exits addCardToBank
                // itself and skips the save.
                val updatedBanks = customer.banks.map { bank ->
                    if (bank.bankid == bankId) {
                        // If card already exists, return false (since we don't want to add duplicates)
                        if (bank.cards.any { it.cardid == newCard.cardid }) return false

                        // Add new card to the bank
                        val updatedCards = bank.cards + newCard
                        bank.copy(cards = updatedCards)
                    } else {
                        bank
                    }
                }
                customer.copy(banks = updatedBanks)
            } else {
                customer
            }
        }

        val updatedData = customerData.copy(customer = updatedCustomers)
        return saveCustomerData(updatedData)
    }




    /**
     * Get customer details by customerId.
     */
    fun getCustomerById(customerId: String): Customer? {
        val customerData = getCustomerData() ?: return null
        return customerData.customer.find { it.customerId == customerId }
    }

    /**
     * Get bank details for a specific customer.
     */
    fun getBankById(customerId: String, bankId: String): Bank? {
        val customer = getCustomerById(customerId) ?: return null
        return customer.banks.find { it.bankid == bankId }
    }

    /**
     * Users can have multiple banks. A bank can belong to only one user.
     * bankIdToRemove will belong to only one user. (assumption)
     * Required Output:
     * 2 cases possible:
     * 1. remove the bankIdToRemove from the user who has this id
     * 2. if bankIdToRemove is only bank of user, remove the whole User as well
     * log events
     */
    fun removeBankFromCustomer(bankIdToRemove: String): Boolean {
        // Removes bankIdToRemove from every customer that has it, not just the first one found.
        val customerData = getCustomerData() ?: return false

        var bankFound = false
        var affectedCustomers = 0
        var removedCustomers = mutableListOf<String>()

        val updatedCustomers = customerData.customer.mapNotNull { customer ->
            val originalBankCount = customer.banks.size
            val updatedBanks = customer.banks.filter { bank ->
                if (bank.bankid == bankIdToRemove) {
                    bankFound = true
                    false // Filter out the bank
                } else {
                    true
                }
            }

            // A customer is dropped only if banks becoming empty was caused by this removal. For
            // example, [A] minus A drops the customer, [A, B] keeps [B], and [] is kept as is.
            if (updatedBanks.isEmpty() && originalBankCount > 0) {
                affectedCustomers++
                removedCustomers.add(customer.customerId) // Track removed customers
                null // Remove the customer completely
            } else {
                customer.copy(banks = updatedBanks)
            }
        }

        // Log removal details
        if (affectedCustomers == 0 && !bankFound) {
            // Even when the bank is not found, the unchanged data is still saved and the save
            // result is returned.
            Log.w("BankRemoval", "Bank $bankIdToRemove not found in any customer")
        }

        val updatedData = customerData.copy(customer = updatedCustomers)
        return saveCustomerData(updatedData)
    }

    /**
     * Removes bankIdToRemove from the given customer only. As above, a customer whose last bank
     * this was is removed as well.
     */
    fun removeBankFromCustomer(customerId: String, bankIdToRemove: String): Boolean {
        val customerData = getCustomerData() ?: return false

        val updatedCustomers = customerData.customer.mapNotNull { customer ->
            if (customer.customerId != customerId) return@mapNotNull customer
            val updatedBanks = customer.banks.filter { it.bankid != bankIdToRemove }
            if (updatedBanks.isEmpty() && customer.banks.isNotEmpty()) null else customer.copy(banks = updatedBanks)
        }

        return saveCustomerData(customerData.copy(customer = updatedCustomers))
    }



    /**
     * Returns the status of the first matching customer and bank. Returns null if nothing is
     * stored, or if the customer or bank is missing.
     */
    fun getBankDeregistrationStatus(customerId: String, bankId: String): BankDeregStatus? {
        val customerData = getCustomerData() ?: return null


        for (customer in customerData.customer) {
            if (customer.customerId == customerId) {
                for (bank in customer.banks) {
                    if (bank.bankid == bankId) {
                        return BankDeregStatus(
                            isDeregistered = bank.dereg,
                            deregTimestamp = bank.deregTimeStamp,
                            deregReason = bank.deregReason,
                            deregCode = bank.deregCode
                        )
                    }
                }
            }
        }
        return null // Bank not found
    }

    /**
     * Overwrites every bank, including ones already deregistered. The timestamp is in epoch
     * seconds and is read per bank, so values can differ by one across banks.
     */
    fun deregisterAllBanksGlobally(deregCode: String = "", reason: String): Boolean {
        val customerData = getCustomerData() ?: return false

        // Process all customers and update ALL their banks
        val updatedCustomers = customerData.customer.map { customer ->
            customer.copy(
                banks = customer.banks.map { bank ->
                    bank.copy(
                        dereg = true,
                        deregCode = deregCode,
                        deregTimeStamp = System.currentTimeMillis() / 1000,
                        deregReason = reason
                    )
                }
            )
        }

        val updatedData = customerData.copy(customer = updatedCustomers)
        return saveCustomerData(updatedData)
    }



    /**
     * An unknown customerId saves the data unchanged and returns the save result.
     */
    fun deregisterAllBanks(customerId: String, deregCode: String = "", reason: String = ""): Boolean {
        val customerData = getCustomerData() ?: return false

        // Mark all banks of the matching customer for deregistration
        val updatedCustomers = customerData.customer.map { customer ->
            if (customer.customerId == customerId) {
                customer.copy(
                    banks = customer.banks.map { bank ->
                        bank.copy(
                            dereg = true,
                            deregCode = deregCode,
                            deregTimeStamp = System.currentTimeMillis() / 1000,
                            deregReason = reason
                        )
                    }
                )
            } else {
                customer
            }
        }

        val updatedData = customerData.copy(customer = updatedCustomers)
        return saveCustomerData(updatedData)
    }


    /**
     * Removal cascades. A bank left with no cards is dropped, and a customer left with no banks is
     * dropped.
     */
    fun removeCardFromBank(customerId: String, bankId: String, cardIdToRemove: String): Boolean {
        val customerData = getCustomerData() ?: return false

        var cardFound = false
        var customerRemoved = false
        var bankRemoved = false

        // Chain of filters without needing intermediate variables
        val updatedCustomers = customerData.customer.mapNotNull { customer ->
            // Early exit for non-target customers
            if (customer.customerId != customerId) return@mapNotNull customer

            // Process banks
            val updatedBanks = customer.banks.mapNotNull { bank ->
                // Early exit for non-target banks
                if (bank.bankid != bankId) return@mapNotNull bank

                // Process cards
                val updatedCards = bank.cards.filter { card ->
                    (card.cardid != cardIdToRemove).also { keepCard ->
                        if (!keepCard) cardFound = true
                    }
                }

                when {
                    // This also drops a target bank that had no cards to begin with, even though
                    // no card was found.
                    updatedCards.isEmpty() -> {
                        bankRemoved = true
                        null // Remove bank
                    }
                    else -> bank.copy(cards = updatedCards)
                }
            }

            when {
                // This also drops a target customer that had no banks at all.
                updatedBanks.isEmpty() -> {
                    customerRemoved = true
                    null // Remove customer
                }
                else -> customer.copy(banks = updatedBanks)
            }
        }

        // Warn when nothing was removed
        if (!customerRemoved && !bankRemoved && !cardFound) {
            // bankRemoved or customerRemoved can be true without cardFound, so this warning is
            // skipped in those cases.
            Log.w("CardRemoval", "Card $cardIdToRemove not found in bank $bankId for customer $customerId")
        }

        // The data is always rewritten, even when nothing matched.
        return saveCustomerData(customerData.copy(customer = updatedCustomers))
    }

    fun hasAnyCustomers(): Boolean {
        val customerData = getCustomerData()
        // Both missing data and unreadable data give false.
        return customerData?.customer?.isNotEmpty() ?: false
    }

}
